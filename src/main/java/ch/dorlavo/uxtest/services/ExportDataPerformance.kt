/*
 * Nullable performance series id, test id and result count for export metadata.
 */
package ch.dorlavo.uxtest.services

data class ExportDataPerformance(
    val seriesId: Long? = null,
    val testId: Long? = null,
    val numberOfResults: Long? = null,
)
