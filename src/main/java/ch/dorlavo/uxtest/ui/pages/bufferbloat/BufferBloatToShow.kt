/*
 * Bundles one BufferBloatResult with the BufferBloatRTTType it is paired with.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult

data class BufferBloatToShow(
    val result: BufferBloatResult,
    val rttType: BufferBloatRTTType,
)
