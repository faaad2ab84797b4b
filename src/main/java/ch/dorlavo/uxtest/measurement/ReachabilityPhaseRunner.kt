/*
 * Checks whether the selected reference server is reachable, stores the result in the measurement
 * state and reports a failed check as a PhaseFailure. The work runs on the injected dispatcher,
 * which defaults to Dispatchers.Default. Settings and the reachability service come from Koin. A
 * failure goes to the base class's fail, and the state is then passed to stateUpdate.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.services.Reachability
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ReachabilityPhaseRunner<PHASE : MeasurementPhase, STATE : MeasurementState<PHASE>>(
    stateUpdate: (MeasurementState<PHASE>) -> Unit,
    messageUpdate: (String) -> Unit,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default
) : MeasurementPhaseRunner<PHASE, STATE>(stateUpdate, messageUpdate), KoinComponent {
    private val logger: Logger by lazy { createLogger() }

    /**
     * Both dependencies are resolved from Koin, so a Koin context must be running before start is
     * called.
     */
    private val appSettings: AppSettings by inject()
    private val reachability: Reachability by inject()

    override suspend fun start(state: STATE) {
        withContext(defaultDispatcher) {

            val useTls = appSettings.useTls ?: false
            // The port list feeds only the warning log. It falls back to "unknown" when no server
            // is selected or the chosen TLS or plain list is null.
            val portListString =
                appSettings.selectedServer?.let { server ->
                    (if (useTls) server.testPortsTls else server.testPorts) ?: "unknown"
                } ?: "unknown"

            // Once set, the flag stays true in this state, so later loops never switch it back.
            if (state.currentLoop > 1 && !state.ignoreReachability) {
                // After the first loop a failed reachability check is no longer fatal.
                state.ignoreReachability = true
            }
            val reachabilityCheckResult = reachability.reachabilityCheck()
            logger.info("Reachability check returned '$reachabilityCheckResult'.")
            state.reachabilityStatus = reachabilityCheckResult
            // A null result or a SUCCESS second element leaves errorStatus null, so no failure is
            // raised.
            val errorStatus = reachabilityCheckResult?.takeIf { it.second != ReachabilityCheck.Status.SUCCESS }
            errorStatus?.let {
                // A missing hostname is always fatal. An unreachable server is fatal only while
                // ignoreReachability is false: loop 1 is fatal, while loop 2 sets the flag and is
                // not.
                fail(
                    if (appSettings.selectedServer?.hostname.isNullOrEmpty()) {
                        "No Reference System is set!".also { errorMessage ->
                            logger.warn(errorMessage)
                        }.let { errorMessage ->
                            PhaseFailure(
                                state.currentPhase,
                                errorMessage,
                                detailMessageKey = "measurement.failure.noReferenceSystem", isFatal = true
                            )
                        }
                    } else {
                        "Internet is not reachable!".also { errorMessage ->
                            logger.warn(
                                "$errorMessage Reachability returned '$errorStatus' for the Reference System '${appSettings.selectedServer?.hostname}'[$portListString]"
                            )
                        }.let { errorMessage ->
                            PhaseFailure(
                                state.currentPhase,
                                errorMessage,
                                detailMessageKey = "measurement.failure.noInternet",
                                isFatal = !state.ignoreReachability
                            )
                        }
                    },
                )
            }
            // The published state carries the new reachabilityStatus and any change to
            // ignoreReachability.
            stateUpdate(state)
        }
    }
}
