/*
 * Holds an RTT sample count, the sampled RTT values, and an optional phase result.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult

data class BufferBloatData(
    val rttCount: Long,
    val rttResults: List<Long>,
    val result: BufferBloatPhaseResult?
)
