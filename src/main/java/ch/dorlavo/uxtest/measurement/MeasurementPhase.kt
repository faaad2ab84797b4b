/*
 * Gives each measurement phase a name and an integer ordinal.
 */
package ch.dorlavo.uxtest.measurement

interface MeasurementPhase {
    val phaseName: String

    val phaseOrdinal: Int
}
