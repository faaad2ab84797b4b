/*
 * Sets the menu's buffer bloat running flag from a measurement state.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.measurement.MeasurementState

internal fun MenuController.updateBufferBloatRunning(state: MeasurementState<BufferBloatPhase>?) {
  // A null state clears the flag.
  isBufferBloatRunning.value = state?.isRunning == true
}
