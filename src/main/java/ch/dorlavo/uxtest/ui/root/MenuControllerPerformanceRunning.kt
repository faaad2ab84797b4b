/*
 * Sets the menu's performance running flag from a measurement state.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.performance.PerformancePhase

internal fun MenuController.updatePerformanceRunning(state: MeasurementState<PerformancePhase>?) {
  // A null state clears the flag.
  isPerformanceRunning.value = state?.isRunning == true
}
