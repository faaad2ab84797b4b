/*
 * Copies a measurement state's isRunning into isBufferBloatRunning; a null state sets it false.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.measurement.MeasurementState

private fun TrayMenuController.updateBufferBloatRunning(state: MeasurementState<BufferBloatPhase>?) {
    isBufferBloatRunning.value = state?.isRunning == true
}
