/*
 * Selects how BoxPlotData places the whisker ends and which values it reports as outliers.
 */
package ch.dorlavo.uxtest.ui

enum class BoxPlotWhiskers {
    MIN_MAX,
    FENCES,
    P10_P90,
}
