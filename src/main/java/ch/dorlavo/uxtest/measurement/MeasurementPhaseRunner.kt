package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent

/**
 * Abstract base class for [MeasurementPhase] runners.
 *
 * @property canceled Returns *true* if the test for this phase is canceled
 */
@Suppress("unused")
abstract class MeasurementPhaseRunner<PHASE : MeasurementPhase, STATE : MeasurementState<PHASE>>(
    val stateUpdate: (MeasurementState<PHASE>) -> Unit,
    val messageUpdate: (String) -> Unit,
    override val coroutineContext: CoroutineContext = Dispatchers.IO,
) : Disposable, KoinComponent, CoroutineScope {
    private val logger: Logger by lazy { createLogger() }
    private var state: STATE? = null
    private var _canceled = false

    val canceled get() = _canceled

    /**
     * Starts this phase.
     *
     * **WARNING**
     * Subclasses must take care of errors thrown when executing parts of the phase themselves.
     * This can be done by calling [fail] or [warn] manually
     *
     * @param state [MeasurementState] of the running phase
     */
    open suspend fun run(state: STATE) {
        coroutineScope {
            // Stored before launching so fail() and warn() can update this state; before run()
            // they only log.
            this@MeasurementPhaseRunner.state = state

            launch {
                try {
                    // Each step checks the flag, so a fail() in one step skips the remaining
                    // steps, but only after that step returns.
                    if (!canceled) prepare(state)
                    if (!canceled) start(state)
                    if (!canceled) stop(state)
                    // Clean-up and the failure check run even after cancellation, so resources set
                    // up by earlier steps are still reset.
                    cleanUp(state)
                    checkForFailure(state)
                } catch (failure: PhaseFailure) {
                    // fail() already adds a fatal failure to phaseFailures before throwing it, so
                    // this check keeps it from being recorded twice.
                    if (!state.phaseFailures.contains(failure))
                        state.phaseFailures.add(failure)
                }
            }
        }.join()
    }

    /**
     * Prepares this tests (e.g. config checks)
     *
     * @param state [MeasurementState] of the running phase
     */
    open fun prepare(state: STATE) {}

    /**
     * Starts this test
     *
     * @param state [MeasurementState] of the running phase
     */
    open suspend fun start(state: STATE) {}

    /**
     * Stops this test
     *
     * @param state [MeasurementState] of the running phase
     */
    open suspend fun stop(state: STATE) {}

    /**
     * Resets eventually set values
     *
     * @param state [MeasurementState] of the running phase
     */
    open fun cleanUp(state: STATE) {}

    /**
     * Compiles an appropriate result of what happened in this test
     *
     * @param state [MeasurementState] of the running phase
     * @throws PhaseFailure if this phase has terminally failed
     */
    @Throws(PhaseFailure::class)
    open fun checkForFailure(state: STATE) {}

    /**
     * Releases all resources of this test
     */
    override fun dispose() {}

    /**
     * Report a failure to update app state.
     * This function sets the canceled flag, sets the successful flag of the phase to false
     * and reports the encountered failure.
     *
     * For fatal failures, additionally mark the measurement as aborted and throw the failure.
     */
    fun fail(failure: PhaseFailure) {
        // The flag is never reset, so a runner stays canceled after its first failure.
        if (!canceled)
            _canceled = true

        state?.apply {
            phaseFailures.add(failure)
            successful = false
            stateUpdate(this)
        }
        logger.error("Phase ${failure.phase.phaseName} failed: ${failure.logMessage}")

        if (failure.isFatal) {
            logger.error("Phase ${failure.phase.phaseName} failed terminally. Abort measurement.")
            state?.apply {
                aborted = true
                stateUpdate(this)
            }
            // When thrown inside a phase step, run() catches this and records it.
            throw failure
        }
    }

    /**
     * Report a warning to update app state.
     * Does not change the successful flag and is only intended for logging purposes
     */
    fun warn(warning: PhaseFailure) {
        // Unlike fail(), this never sets the canceled flag, so later steps still run.
        state?.apply {
            phaseWarnings.add(warning)
            stateUpdate(this)
        }
        logger.warn("Phase ${warning.phase.phaseName} reported problems: ${warning.logMessage}")
    }
}
