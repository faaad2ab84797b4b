/*
 * Pairs an RTT count and its samples with an optional general Result.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.speedtest.library.data.Result

data class BufferBloatPerformanceData(
    val rttCount: Long,
    val rttResults: List<Long>,
    val result: Result?,
)
