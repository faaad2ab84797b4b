/*
 * Defines the shared engine for network measurements: a coroutine-based base class runs one
 * ordered list of phases, or several such runs spaced over time, and publishes progress through
 * JavaFX properties that are also exposed as flows. A single run walks getPhases() in order,
 * building a runner per phase through getPhaseRunner and disposing it afterwards. Fatal phase
 * failures abort the run and may trigger the persisting phases early. measureMulti repeats
 * measure() on a schedule taken from user and internal settings. Each step replaces the published
 * state with the state's `copy`, and the shared `aborted` flag is checked between steps so an
 * abort from any caller stops the run.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.ServerSelectionService
import java.time.LocalDateTime
import java.time.ZoneId
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.javafx.asFlow
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Subclasses supply the phases, runners and state type; this class owns sequencing, abort
 * handling, failure persistence and scheduling. By default, work wrapped in
 * withContext(coroutineContext) at method level runs on Dispatchers.IO.
 */
abstract class MeasurementService<PHASE: MeasurementPhase>(
    override val coroutineContext: CoroutineContext = Dispatchers.IO
): KoinComponent, CoroutineScope {
    protected val logger by lazy { this.createLogger() }

    internal val appSettings: AppSettings by inject()
    protected val bufferBloatSettings: BufferBloatSettings by inject()
    protected val resource: Resource by inject()
    private val analytics: AnalyticsService by inject()
    protected val internalSettings: InternalSettings by inject()
    internal val serverSelection: ServerSelectionService by inject()

    /**
     * Holds the current state, or null when nothing is running; isRunning depends on that null. It
     * is initialized during construction, because stateFlow below reads it.
     */
    internal val stateHolder: ObjectProperty<MeasurementState<PHASE>> by lazy { SimpleObjectProperty(this, "state") }
    internal val loopMessageHolder: StringProperty by lazy { SimpleStringProperty(this, "loopMessage") }
    internal val statusMessageHolder: StringProperty by lazy { SimpleStringProperty(this, "statusMessage") }
    internal val lastCompletedStateHolder: ObjectProperty<MeasurementState<PHASE>> by lazy {
        SimpleObjectProperty(this, "lastCompletedState") }

    /**
     * These flows are built from the JavaFX properties, so UI code can collect them instead of
     * adding listeners.
     */
    val stateFlow: Flow<MeasurementState<PHASE>> = stateHolder.asFlow()
    val loopMessageFlow: Flow<String?> = loopMessageHolder.asFlow()
    val statusMessageFlow: Flow<String?> = statusMessageHolder.asFlow()
    val lastCompletedStateFlow: Flow<MeasurementState<PHASE>> = lastCompletedStateHolder.asFlow()

    /**
     * Set by abort() and cleared only at the start of executeMeasurement. Together with
     * state.aborted, it is the kill condition checked between phases and loops.
     */
    internal var aborted = false

    /**
     * Delegates to the `aborted` property, so each read returns the live flag value.
     */
    val isAborted: Boolean by this::aborted

    internal open val keepLastMessage = false

    val stateProperty
        get() = stateHolder
    val state
        get() = stateHolder.value
    val loopMessageProperty
        get() = loopMessageHolder
    val loopMessage
        get() = loopMessageHolder.value
    val statusMessageProperty
        get() = statusMessageHolder
    val statusMessage
        get() = statusMessageHolder.value
    val lastCompletedStateProperty
        get() = lastCompletedStateHolder
    val lastCompletedState
        get() = lastCompletedStateHolder.value

    val isRunning
        get() = state != null

    abstract val type: MeasurementType

    abstract fun getStateInstance(): MeasurementState<PHASE>
    abstract fun onStateInit(state: MeasurementState<PHASE>, multiMeasurement: Boolean = false)
    abstract fun getInitialPhase(): PHASE
    abstract fun getSetupPhase(): PHASE
    abstract fun getFinalPhase(): PHASE
    abstract fun getPersistingPhases(): List<PHASE>
    abstract fun getPhases(): List<PHASE>
    abstract fun getPhaseRunner(
        phase: PHASE,
        stateUpdate: (MeasurementState<PHASE>) -> Unit,
        messageUpdate: (String) -> Unit
    ): MeasurementPhaseRunner<PHASE, MeasurementState<PHASE>>

    protected open fun beforeExecuteMeasurement() {}

    /**
     * Marks both the flag and the current state as aborted, then republishes the state so
     * observers see the change. It only requests a stop; the running phase finishes, and the loop
     * in measure() exits at its next check. Only manual aborts send an analytics event.
     */
    fun abort(manual: Boolean = false) {
        logger.info("Aborting measurement at phase ${state?.currentPhase?.phaseName} ...")
        aborted = true
        // If no state is set, this stays null, and only the flag takes effect.
        stateHolder.value = state?.also { it.aborted = true }?.copy
        if (manual) {
            when(type) {
                MeasurementType.PERFORMANCE -> AnalyticsService.APP_MEASUREMENT_PERFORMANCE_ABORT
                MeasurementType.BUFFER_BLOAT -> AnalyticsService.APP_MEASUREMENT_BUFFERBLOAT_ABORT
            }.send()
        }
        logger.info("Measurement aborted.")
    }

    /**
     * Resets the abort flag and builds a fresh state stamped with the start time, the reachability
     * option and the initial phase. It lets the subclass adjust the state in onStateInit,
     * publishes it, runs runMeasurement, and returns that same instance.
     */
    suspend fun executeMeasurement(
        multiMeasurement: Boolean = false,
        ignoreReachability: Boolean = false
    ): MeasurementState<PHASE> = coroutineScope {
        // The hook runs before `aborted` is reset, so it cannot see the flag from the previous run
        // as still set.
        beforeExecuteMeasurement()
        aborted = false
        val state = getStateInstance().also {
            it.startedAt = LocalDateTime.now()
            it.ignoreReachability = ignoreReachability
            it.currentPhase = getInitialPhase()
        }
        onStateInit(state, multiMeasurement)
        stateHolder.value = state
        withContext(coroutineContext) {
            runMeasurement(multiMeasurement, state)
        }

        state
    }

    /**
     * Runs each phase from getPhases() in order, on the service's context. It returns early when
     * an abort is detected, and as written it always returns true.
     */
    internal suspend fun measure(): Boolean = withContext(coroutineContext) {
        logger.info("Measurement start.")
        when(type) {
            MeasurementType.PERFORMANCE -> AnalyticsService.APP_MEASUREMENT_PERFORMANCE_START
            MeasurementType.BUFFER_BLOAT -> AnalyticsService.APP_MEASUREMENT_BUFFERBLOAT_START
        }.send()

        // Either flag counts: the service flag set by abort(), or an aborted mark placed on the
        // published state by another path.
        val checkKillCondition = {
            if(aborted) true
            else state?.aborted ?: false
        }

        getPhases().forEach { phase ->
            if (checkKillCondition()) {
                // Republishes as aborted only when the state is not already marked, so an abort()
                // call that already updated the state is not announced twice.
                state?.apply { if(!this.aborted) this@MeasurementService.stateHolder.value = copy.also{ it.aborted = true } }
                delay(50.milliseconds)
                logger.info("Measurement done.")
                return@withContext true
            }
            logger.trace("Measurement phase '$phase' started.")

            // Inside this method, `state` always refers to the published property, not to a local
            // value, so it reads the latest copy set by the runner callbacks.
            this@MeasurementService.stateHolder.value = state?.copy?.also{it.currentPhase = phase}

            // short pause after the phase change before the runner starts
            delay(250.milliseconds)

            // The runner reports progress through these callbacks. State updates are republished
            // via `copy`, and messages go to the status property.
            val runner = getPhaseRunner(phase, { this@MeasurementService.stateHolder.value = it.copy }, { statusMessageHolder.value = it })
            try {
                try{
                    // The runner requires a published state; it fails if the state has been
                    // cleared to null.
                    runner.run(state!!)
                } catch (exception: Exception) {
                    logger.error(exception.message, exception)
                    // Plain exceptions are wrapped as non-specific failures of this phase, while a
                    // PhaseFailure thrown by the runner is kept as it is. The duplicate check
                    // relies on PhaseFailure equality.
                    val failure =
                        if (exception is PhaseFailure) exception
                        else PhaseFailure(phase, exception.message ?: "unspecified exception", exception)
                    if (state?.phaseFailures?.contains(failure) == false) {
                        state?.phaseFailures?.add(failure)
                    }
                }
            } finally {
                // Failures are handled in `finally`, so failures the runner recorded itself are
                // processed even when it returned normally.
                var storeFailure = false
                state?.phaseFailures?.filter { it.phase == phase }?.forEach { failure ->
                    if (failure.isFatal) {
                        logger.error("Aborting measurement in phase ${phase}: ${failure.logMessage}")
                        // A non-manual abort sends no analytics abort event. The next loop
                        // iteration then sees the kill condition and returns.
                        abort()
                        storeFailure = true
                    }
                    else logger.warn("Phase ${phase} failed: ${failure.logMessage}")

                    if (failure.doReport){
                        analytics.sendCrashReport(
                            failure,
                            failure.isFatal,
                            failure.logMessage,
                            arrayOf("Failure in phase ${failure.phase}, Details: ${failure.detailMessageKey}")
                        )
                    }
                }

                // Early persisting runs only for fatal failures in phases ordered before the first
                // persisting phase. Later phases are already at or past persistence. This requires
                // getPersistingPhases() to be non-empty whenever a fatal failure occurs, because
                // first() throws on an empty list.
                if (storeFailure && phase.phaseOrdinal < getPersistingPhases().first().phaseOrdinal) {
                    logger.warn("Measurement failed in phase $phase. Will attempt to store the failure now.")
                    state?.also {
                        // These flags tell the persisting runners that the results are incomplete
                        // and show where the run stopped.
                        it.uploadNotPossible = true
                        it.lastPhase = phase
                    }
                    for (persistingPhase in getPersistingPhases()) {
                        logger.trace("Failure persisting phase '$persistingPhase' started.")
                        var runnerSuccess = true
                        val persistingRunner = getPhaseRunner(
                            persistingPhase,
                            { this@MeasurementService.stateHolder.value = it.copy },
                            { logger.debug(it) }
                        )
                        // The runner is disposed only when run() succeeds. The first failing
                        // persisting phase stops the rest, because the loop breaks below.
                        runCatching {
                            persistingRunner.run(state!!)
                            persistingRunner.dispose()
                        }.onFailure { error ->
                            runnerSuccess = false
                            logger.error(
                                "Failed to store the failure in phase '$phase' using the persisting phase '$persistingPhase': ${error.message}",
                                error
                            )
                        }
                        logger.trace("Failure persisting phase '$persistingPhase' ended ${if (!runnerSuccess) "un" else ""}successfully.")
                        if (!runnerSuccess) break
                    }
                }

                // Disposal errors are logged and swallowed, so one runner's cleanup cannot stop
                // the remaining phases.
                try {
                    runner.dispose()
                } catch (exception: Exception) {
                    logger.error(exception.message, exception)
                }
                logger.trace("Measurement phase '$phase' ended.")
            }
        }

        logger.info("Measurement done.")
        true
    }

    /**
     * Resolves the loop interval and the total duration, both in minutes, for the current
     * measurement type. Built-in defaults are 1 minute for performance, 2 for buffer bloat, and a
     * duration of 6, used when no configured defaults exist. With mode 0, multiValue is a key into
     * the configured map. With any other mode, it is parsed as "interval:duration".
     */
    private fun getMultiIntervalAndDuration(): Pair<Int, Int> {
        val multiMode = when (type) {
            MeasurementType.PERFORMANCE -> appSettings.multiMode
            MeasurementType.BUFFER_BLOAT -> bufferBloatSettings.multiMode
        } ?: 0L
        val multiValue = when (type) {
            MeasurementType.PERFORMANCE -> appSettings.multiValue
            MeasurementType.BUFFER_BLOAT -> bufferBloatSettings.multiValue
        }
        val multiMap = when (type) {
            MeasurementType.PERFORMANCE -> internalSettings.measurementMultiMap
            MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiBufferbloatMap
        }
        val multiDefault = when (type) {
            MeasurementType.PERFORMANCE -> internalSettings.measurementMultiDefault
            MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiDefaultBufferbloat
        }

        // fall back to built-in defaults when no configured defaults are available
        val defIntervalInMinutes =
            if (multiDefault.isNotEmpty()) multiDefault[0]
            else when(type) {
                MeasurementType.PERFORMANCE -> 1
                MeasurementType.BUFFER_BLOAT -> 2
            }
        val defDurationInMinutes =
            if (multiDefault.size > 1) multiDefault[1]
            else 6

        var intervalInMinutes = defIntervalInMinutes
        var durationInMinutes = defDurationInMinutes

        if (multiValue != null) {
            // The map entry is used only if it has exactly two numbers. A missing key falls back
            // to the configured defaults, but only when both are present.
            if (multiMode == 0L) {
                multiMap[multiValue]?.apply {
                    if (size == 2) {
                        intervalInMinutes = this[0]
                        durationInMinutes = this[1]
                    }
                } ?: run {
                    if (multiDefault.size == 2) {
                        intervalInMinutes = multiDefault[0]
                        durationInMinutes = multiDefault[1]
                    }
                }
            } else {
                // For example, "5:30" gives (5, 30), ":30" gives (default interval, 30), and "abc"
                // gives both defaults, because toIntOrNull returns null.
                val lst  = multiValue.split(":")
                intervalInMinutes =
                    if (lst[0].isEmpty()) defIntervalInMinutes
                    else lst[0].toIntOrNull() ?: defIntervalInMinutes
                durationInMinutes =
                    if (lst.getOrNull(1).isNullOrEmpty()) defDurationInMinutes
                    else lst[1].toIntOrNull() ?: defDurationInMinutes
            }
        }

        return intervalInMinutes to durationInMinutes
    }

    /**
     * Runs measure() repeatedly, giving each loop its own fresh state and waiting between loop
     * starts. It stops early if an abort is detected.
     */
    internal suspend fun measureMulti(): Boolean = withContext(coroutineContext) {
        logger.info("[$type] Multi-Measurement start.")
        // get the interval in minutes and duration in minutes from properties
        val (intervalInMinutes, durationInMinutes) = getMultiIntervalAndDuration()

        // Integer division decides the loop count. Interval 5 with duration 30 gives 6 loops;
        // interval 2 with duration 7 gives 3. A zero interval or a short duration still gives 1
        // loop.
        val totalLoops =
            if (intervalInMinutes > 0) maxOf(durationInMinutes / intervalInMinutes, 1)
            else 1
        // The spacing between loop starts, in milliseconds, uses integer minutes. Duration 7 with
        // 3 loops gives 7/3 = 2 minutes, or 120000 ms, so total time can be shorter than
        // configured.
        val interval = durationInMinutes / totalLoops * 60 * 1000
        logger.trace("Multi-Measurement Interval: ${interval}")
        // This updates whatever state is currently published. newState just below replaces it, and
        // that new state gets totalLoops directly.
        state?.totalLoops = totalLoops

        var currentLoop = 0
        var startTime = LocalDateTime.now()
        var start = 0L

        val checkKillCondition = {
            if(aborted) true
            else state?.aborted ?: false
        }

        fun newState(totalLoops: Int) {
            val state = getStateInstance().also {
                it.startedAt = LocalDateTime.now()
                it.isMultiMeasurement = true
                it.totalLoops = totalLoops
                it.currentPhase = getSetupPhase()
                it.isRunning = true
            }
            stateHolder.value = state
        }

        // The first loop uses this state. Every later loop creates its own, so each run's results
        // stay separate.
        newState(totalLoops)

        for (loop in 1..totalLoops) {
            if (checkKillCondition()) break
            if (loop > 1) {
                newState(totalLoops)
            }
            startTime = LocalDateTime.now()
            currentLoop = loop
            // The loop number is published before measure() starts, so the UI can show which run
            // is active.
            this@MeasurementService.stateHolder.value = state?.copy?.also{it.currentLoop = loop}
            delay(250.milliseconds)
            logger.trace("Start Multi-Run at: ${startTime} loop: ${currentLoop} loop-count:$totalLoops")
            // Clears the countdown and status text left by the previous loop's wait and phases.
            loopMessageHolder.value = null
            statusMessageHolder.value = null

            // measure using the measurement service
            if (!measure()) {
                logger.warn("The last #runTest() call was not successful - waiting for one second...")
            }

            // Records the finished loop's final state before the next loop's newState replaces the
            // published one.
            lastCompletedStateHolder.value = stateHolder.value

            if (checkKillCondition()) {
                state?.apply {
                    if (!this.aborted) {
                        this@MeasurementService.stateHolder.value = copy.also{ it.aborted = true }
                        delay(50.milliseconds)
                    }
                }
                break
            }

            // reschedule loop until loop reaches totalLoops
            if (loop != totalLoops) {
                // the wait message shows the number of the upcoming loop
                currentLoop += 1
                // wait for 'interval' ms before starting the next measurement
                logger.trace("date: ${LocalDateTime.now()} start: ${startTime} start + interval: ${startTime.plusMinutes(interval.toLong())}")
                // The wait is measured from this loop's start, not its end, so a long measurement
                // shortens the pause that follows.
                start = startTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                while (System.currentTimeMillis() < start + interval) {
                    if (checkKillCondition()) break;
                    // Whole seconds left, split into minutes and seconds for the message. For
                    // example, 125 becomes 2 minutes and 5 seconds.
                    val value = (start + interval - System.currentTimeMillis()) / 1000
                    val s = translate("measurement.init.wait", resource)
                    val message = String.format(s, currentLoop, totalLoops, value / 60, value % 60)
                    loopMessageHolder.value = message
                    logger.trace(message)
                    logger.trace("Multi-Run wait: $value")

                    // One-second ticks refresh the countdown, and they bound how late an abort is
                    // noticed during the wait.
                    delay(1.seconds)
                }
                // An abort during the wait marks the state here, and the kill check at the top of
                // the next iteration ends the loop.
                if (checkKillCondition()) {
                    state?.apply {
                        if (!this.aborted) {
                            this@MeasurementService.stateHolder.value = copy.also { it.aborted = true }
                            delay(50.milliseconds)
                        }
                    }
                }
            }
        }
        logger.info("[$type] Multi-Measurement done.")
        return@withContext true
    }
}
