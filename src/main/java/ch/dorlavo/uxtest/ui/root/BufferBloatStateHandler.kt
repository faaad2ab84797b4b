/*
 * Mirrors a buffer bloat measurement state into the controller's running flag, then hands onState
 * the current nBufferBloat plus setters for it and nBufferBloatVisible.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType

// updates BufferBloat status and delegates to onState for UI updates
fun HeaderBarController.handleBufferBloatState(state: MeasurementState<BufferBloatPhase>?) {
    // A null state yields false, so it counts as not running.
    isBufferBloatRunning.value = state?.isRunning == true
    onState(
        MeasurementType.BUFFER_BLOAT,
        isBufferBloatRunning.value,
        nBufferBloat,
        { nBufferBloatVisible = it },
        { nBufferBloat = it }
    )
}
