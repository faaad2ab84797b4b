package ch.dorlavo.uxtest.services

/** A wrapper class holding several [PerformanceCSVResult] rows
 * for the CSV conversion.
 */
internal data class PerformanceCSVResults(
    val results: List<PerformanceCSVResult> = emptyList()
)
