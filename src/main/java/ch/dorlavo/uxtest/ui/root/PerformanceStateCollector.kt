/*
 * Copies the performance measurement's running status into the controller's flag; a null state
 * counts as not running, so the flag becomes false.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.performance.PerformancePhase

internal class PerformanceStateCollector(
    private val controller: RootController,
) : suspend (MeasurementState<PerformancePhase>?) -> Unit {
    override suspend fun invoke(state: MeasurementState<PerformancePhase>?) = update(state)

    fun update(state: MeasurementState<PerformancePhase>?) {
        controller.isPerformanceRunning.value = (state?.isRunning ?: false)
    }
}
