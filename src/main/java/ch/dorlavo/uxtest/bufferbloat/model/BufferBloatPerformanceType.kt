package ch.dorlavo.uxtest.bufferbloat.model

/**
 * Type of [BufferBloatPerformanceResult]
 */
enum class BufferBloatPerformanceType {
    /**
     * Download datapoints
     */
    RESULT_DOWNLOAD,
    /**
     * Upload datapoints
     */
    RESULT_UPLOAD
}
