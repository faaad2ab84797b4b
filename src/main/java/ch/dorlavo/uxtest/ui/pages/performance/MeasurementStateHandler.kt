/*
 * Forwards a measurement state to the controller's onStateChange handler.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState

private suspend fun TcpTrafficCardController.handleMeasurementState(it: MeasurementState<PerformancePhase>) {
    // Any state that is not a PerformanceState reaches onStateChange as null.
    this.onStateChange(it as? PerformanceState)
}
