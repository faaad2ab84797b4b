package ch.dorlavo.uxtest.measurement

/**
 * A failure of a measurement phase.
 */
class PhaseFailure(
    val phase: MeasurementPhase,
    val logMessage: String,
    val exception: Exception? = null,
    /**
     * The message key of the detail message that informs the user about the failure.
     */
    val detailMessageKey: String? = "",
    /**
     * If true the failure will be reported.
     */
    val doReport: Boolean = false,
    /**
     * If true the measurement will stop.
     */
    val isFatal: Boolean = false,
) : Exception(logMessage, exception)
