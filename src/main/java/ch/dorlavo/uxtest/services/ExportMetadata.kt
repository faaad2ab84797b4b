/*
 * Export metadata: the timestamp is non-null; userId and the version strings must be passed but
 * may be null; all other fields default to null.
 */
package ch.dorlavo.uxtest.services

import java.util.Date

data class ExportMetadata(
    val timestamp: Date,

    val userId: Long?,
    val appVersion: String?,
    val appRevision: String?,

    val note: String? = null,

    val performance: ExportDataPerformance? = null,
    val bufferBloat: ExportDataBufferBloat? = null,

    val seriesId: Long? = null,
    val testId: Long? = null,

    val numberOfResults: Long? = null,
)
