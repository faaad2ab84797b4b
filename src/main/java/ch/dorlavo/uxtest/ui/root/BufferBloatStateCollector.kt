/*
 * Copies the buffer-bloat measurement's running status into the controller's flag; a null state
 * counts as not running, so the flag drops to false.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.measurement.MeasurementState

internal class BufferBloatStateCollector(
    private val controller: RootController,
) : suspend (MeasurementState<BufferBloatPhase>?) -> Unit {
    override suspend fun invoke(state: MeasurementState<BufferBloatPhase>?) = update(state)

    fun update(state: MeasurementState<BufferBloatPhase>?) {
        controller.isBufferBloatRunning.value = (state?.isRunning ?: false)
    }
}
