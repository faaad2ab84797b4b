/*
 * Copies a measurement state's isRunning into isPerformanceRunning; a null state sets it false.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.performance.PerformancePhase

private fun TrayMenuController.updatePerformanceRunning(state: MeasurementState<PerformancePhase>?) {
    isPerformanceRunning.value = state?.isRunning == true
}
