/*
 * Runs one measurement pass on a MeasurementService. It marks the shared state as running, picks a
 * server when automatic selection is on, and calls measureMulti or measure unless the run is
 * aborted. It then records the final state and clears the live holders.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.services.AnalyticsService
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun <PHASE : MeasurementPhase> MeasurementService<PHASE>.runMeasurement(
    multiMeasurement: Boolean,
    state: MeasurementState<PHASE>
) {
    delay(50.milliseconds)
    stateHolder.value = stateHolder.value?.copy?.apply { isRunning = true }
    delay(50.milliseconds)
    if (appSettings.useAutomaticServerSelection == true) {
        appSettings.selectedServer = serverSelection.getSelectedServer()
    }
    // Evaluated again at each call, so an abort raised during measuring is still seen when the
    // result is recorded.
    val abort = { aborted || state.aborted }
    if (multiMeasurement && !abort()) {
        when (type) {
            MeasurementType.PERFORMANCE -> {
                AnalyticsService.APP_MEASUREMENT_PERFORMANCE_MULTI_START
            }
            MeasurementType.BUFFER_BLOAT -> {
                AnalyticsService.APP_MEASUREMENT_BUFFERBLOAT_MULTI_START
            }
        }.send()
        measureMulti()
    } else if (!abort()) {
        measure()
    }
    stateHolder.value = stateHolder.value?.copy?.apply {
        isRunning = false
        completed = currentPhase == getFinalPhase()
        aborted = abort()
        endedAt = LocalDateTime.now()
    }
    // The finished state is saved here before the live holder is set to null 250 ms later.
    lastCompletedStateHolder.value = stateHolder.value
    delay(250.milliseconds)
    stateHolder.value = null
    loopMessageHolder.value = null
    if (!keepLastMessage) {
        statusMessageHolder.value = null
    }
}
