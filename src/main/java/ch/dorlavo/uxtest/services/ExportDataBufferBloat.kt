/*
 * Nullable buffer-bloat series, measurement and result count for export metadata.
 */
package ch.dorlavo.uxtest.services

data class ExportDataBufferBloat(
    val series: Long? = null,
    val measurement: Long? = null,
    val numberOfResults: Long? = null,
)
