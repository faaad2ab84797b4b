/*
 * Holds the preference key strings for buffer bloat settings, such as stream counts, ping count
 * and interval, multi-value mode and TLS use. Code that reads and code that writes these
 * preferences then share the same keys.
 */
package ch.dorlavo.uxtest.utils

object BufferBloatPreferences {
    const val bufferBloatDescriptionVisible = "bufferBloat.description.visible"
    const val bufferBloatSeries = "BufferBloat.Series"
    const val bufferBloatMeasurement = "BufferBloat.Measurement";
    const val bufferBloatType = "BufferBloat.type";
    const val bufferBloatStreamsDown = "BufferBloat.streamsDown";
    const val bufferBloatStreamsUp = "BufferBloat.streamsUp";
    const val bufferBloatPingCount = "BufferBloat.pingCount";
    const val bufferBloatPingInterval = "BufferBloat.pingInterval";
    const val bufferBloatMultiValue = "BufferBloat.multiValue";
    const val bufferBloatMultiMode = "BufferBloat.multiMode";
    const val bufferBloatUseTls = "BufferBloat.useTls";
}
