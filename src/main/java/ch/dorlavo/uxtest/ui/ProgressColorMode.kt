package ch.dorlavo.uxtest.ui

/**
 * Selects which ProgressColorConfig field supplies the progress colour.
 */
enum class ProgressColorMode {
    /** Single fixed color */
    FIXED,

    /** Interpolate across multiple stops based on progress (0→100%) */
    PROGRESS_GRADIENT,

    /** Rotate through a palette over time */
    COLOR_CYCLE
}
