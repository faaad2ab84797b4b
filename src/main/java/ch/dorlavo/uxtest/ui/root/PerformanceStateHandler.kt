/*
 * Mirrors a performance measurement state into the controller's running flag, then passes that
 * flag, nPerformance and setters for nPerformance and nPerformanceVisible to onState.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.performance.PerformancePhase

// updates Performance status and delegates to onState for UI updates
fun HeaderBarController.handlePerformanceState(state: MeasurementState<PerformancePhase>?) {
    // Null or non-running states both yield false.
    isPerformanceRunning.value = state?.isRunning == true
    onState(
        MeasurementType.PERFORMANCE,
        isPerformanceRunning.value,
        nPerformance,
        { nPerformanceVisible = it },
        { nPerformance = it }
    )
}
