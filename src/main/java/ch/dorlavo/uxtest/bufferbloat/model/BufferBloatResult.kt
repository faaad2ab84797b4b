/*
 * Holds the outcome of one buffer bloat measurement: its place in a series, its configuration and
 * settings, RTT and performance results keyed by type, and optional Wi-Fi, limitation, local
 * access and linked-result data.
 */
package ch.dorlavo.uxtest.bufferbloat.model

import ch.dorlavo.speedtest.library.data.model.Limitation
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.uxtest.model.WifiInfo

/**
 * Only date, series, measurement, type, useHttps and settings must be given. The default details
 * map is a LinkedHashMap, so its entries stay in insertion order unless the map is replaced.
 */
data class BufferBloatResult(
    var id: Long? = null,
    val date: Long,
    val series: Long,
    val measurement: Long,
    val type: BufferBloatConfiguration.Type,
    val useHttps: Boolean,
    val settings: BufferBloatSettings,
    var rttResults: Map<BufferBloatRTTType, BufferBloatRTTResult> = emptyMap(),
    var performanceResults: Map<BufferBloatPerformanceType, BufferBloatPerformanceResult> = emptyMap(),
    var details: MutableMap<String, Any?> = LinkedHashMap(),
    var wifiInformation: List<WifiInfo>? = null,
    var limitations: List<Limitation>? = null,
    var localAccessInfo: String? = null,
    var previousResultId: Long? = null,
    var nextResultId: Long? = null
)
