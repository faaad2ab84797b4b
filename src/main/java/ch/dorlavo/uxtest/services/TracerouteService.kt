/*
 * Runs a traceroute measurement on a background dispatcher and feeds its outcome into the
 * performance measurement flow. Concurrent callers share one in-flight run through a
 * CompletableDeferred, and the last successful route is kept in an atomic cache.
 * getTraceRouteResult does the measuring and wraps either the route or the caught exception, and
 * cancelTraceRoute drops the in-flight deferred and can empty the cache. traceRouteForPerformance
 * reads the performance state to pick a fresh run, a possibly cached run or a plain republish of
 * data already held in PerformancePhaseContent, then updates content and state or reports a
 * PhaseFailure to the runner.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.traceroute.TraceRouteMeasurement
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PerformancePhaseContent
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.model.convert
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.measureTime
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class TracerouteService(
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default
): KoinComponent {

    private val logger by lazy { createLogger(this) }
    /**
     * Set only while a run is in progress; later callers await it instead of starting a second
     * measurement, and it is reset to null once the run finishes or is cancelled.
     */
    private var completable: CompletableDeferred<TracerouteResult>? = null
    /**
     * Holds the route from the last measurement that did not throw; it is read only when useCache
     * is true and emptied by cancelTraceRoute(clearCache = true).
     */
    private val cachedResult = AtomicReference<TraceRouteResult?>(null)

    suspend fun getTraceRouteResult(config: MeasurementConfiguration, useCache: Boolean = false): TracerouteResult = withContext(defaultDispatcher) {
        // A completed or cancelled deferred is not active, so it is skipped and a new run begins.
        completable?.let {
            if (it.isActive) {
                return@withContext it.await()
            }
        }
        completable = CompletableDeferred()

        val result = try {
            // On a cache hit no measurement object is created at all, so the reflective tweak and
            // the duration reporting below are skipped.
            if (useCache && cachedResult.get() != null) {
                TracerouteResult(cachedResult.get(), null)
            } else {
                val measurement = TraceRouteMeasurement(config)
                // This allows to reduce the time the ping measurements wait before they pick the ping result
                try {
                    // The field is looked up by name on the concrete class; if it is missing or
                    // inaccessible the exception is only logged and the measurement runs with its
                    // own value.
                    val field = measurement::class.java.getDeclaredField("pingWaitTimeUnix")
                    if (field.canAccess(measurement) || field.trySetAccessible()) {
                        field.setInt(measurement, 2)
                    } else {
                        logger.warn("Can't access field $field")
                    }
                } catch (e: Exception) {
                    logger.error(e.message, e)
                }
                // The field is set before preparation so that prepareMeasurement and
                // runMeasurement already see the changed value.
                measurement.prepareMeasurement()
                val duration = measureTime { measurement.runMeasurement() }
                // Only slow runs are reported: a 75 s run is logged and sent as a 75 s Duration
                // built from whole seconds plus the nanosecond remainder, while a 40 s run sends
                // nothing.
                if(duration > 1.minutes) {
                    logger.info(Supplier { "Traceroute took ${duration.inWholeSeconds} seconds" })
                    AnalyticsService.DURATION_TRACEROUTE
                        .duration(duration.toComponents { seconds, nanoseconds ->  Duration.ofSeconds(seconds, nanoseconds.toLong()) } )
                        .send()
                }

                val result = measurement.result
                // The cache is refreshed after every measured run, even when useCache was false,
                // so a later cached call can reuse it.
                cachedResult.set(measurement.result)
                TracerouteResult(measurement.result, null)
            }

        } catch (e: Exception) {
            // Failures are returned rather than thrown, so callers branch on the error field.
            logger.error("Error while running traceroute: ${e.message}", e)
            TracerouteResult(null, e)
        }
        // Callers waiting on the deferred receive this same result before the field is cleared for
        // the next run.
        completable?.complete(result)
        completable = null
        result
    }

    /**
     * Only the shared deferred is cancelled, so callers awaiting it stop with a cancellation; the
     * coroutine running the measurement is not touched here.
     */
    suspend fun cancelTraceRoute(clearCache: Boolean=false) = withContext(defaultDispatcher) {
        completable?.cancel()
        completable = null
        if (clearCache) {
            cachedResult.set(null)
        }
    }


    /**
     * Callers treat a null route with a null error as the separate case of no result received.
     */
    data class TracerouteResult(
        val result: TraceRouteResult?,
        val error: Exception?
    )

    suspend fun traceRouteForPerformance(phaseRunner: MeasurementPhaseRunner<PerformancePhase, PerformanceState>, stateUpdate: ((MeasurementState<PerformancePhase>) -> Unit)?, state: PerformanceState, ) {
        val content = get<PerformancePhaseContent>()
        val needsNewTraceroute = content.areAdditionalTestsRequired(state)
        val useCache = state.currentPhase == PerformancePhase.TRACEROUTE

        /**
         * When a new traceroute is needed the cache is cleared first, so even in the TRACEROUTE
         * phase a fresh measurement runs; otherwise the TRACEROUTE phase may reuse the cached
         * route, and any other phase only republishes existing content.
         */
        if (needsNewTraceroute || useCache) {
            if (needsNewTraceroute) {
                cancelTraceRoute(clearCache = true)
            }

            // Cleared before the run so a failed run leaves no earlier route in the shared
            // content.
            content.traceRouteResult = null
            content.traceRouteResultId = null

            // state.config must be set here; the non-null assertion throws outside
            // getTraceRouteResult's error handling.
            val tracerouteResult = getTraceRouteResult(state.config!!, useCache)

            val routeResult = tracerouteResult.result
            val error = tracerouteResult.error
            if (error == null && routeResult != null) {
                content.traceRouteResult = routeResult

                //We also put the measurement in the result
                if (stateUpdate != null) {
                    state.results?.traceRouteResult = content.traceRouteResult
                    try {

                        val mapper = createDefaultObjectMapper()
                        // A serialization failure is only printed, and stateUpdate is still
                        // invoked with the route already stored in the results.
                        val resultAsJson: String = mapper.writeValueAsString(routeResult.convert())

                        state.details?.putString("tracerouteData", resultAsJson)
                        state.details?.putLong("tracerouteRef", -1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                    stateUpdate.invoke(state)
                }
                // Recorded only on success, alongside the route it produced.
                content.tmpConfig = state.config
            } else {
                // A missing route with no error and any non-PerformanceException share the "other"
                // message key; PerformanceException gets its own key, and every branch sets
                // tracerouteRef to -1 before failing.
                when (error) {
                    null -> { // result is null
                        state.details?.putLong("tracerouteRef", -1)
                        phaseRunner.fail(
                            PhaseFailure(
                                state.currentPhase as MeasurementPhase,
                                "Traceroute --> Other Problem: no result received",
                                null,
                                "measurement.performance.failure.traceroute.other"
                            )
                        )
                    }
                    is PerformanceException -> {
                        state.details?.putLong("tracerouteRef", -1)
                        phaseRunner.fail(
                            PhaseFailure(
                                state.currentPhase as MeasurementPhase,
                                "Traceroute --> PerformanceException: ${error.message}",
                                error,
                                "measurement.performance.failure.traceroute"
                            )
                        )
                    }
                    else -> {
                        state.details?.putLong("tracerouteRef", -1)
                        phaseRunner.fail(
                            PhaseFailure(
                                state.currentPhase as MeasurementPhase,
                                "Traceroute --> Other Exception: ${error.message}",
                                error,
                                "measurement.performance.failure.traceroute.other"
                            )
                        )
                    }
                }
            }
        } else if (stateUpdate != null) {
            // short pause before the state is updated with the existing traceroute data
            delay(500.milliseconds)
            state.results?.traceRouteResult = content.traceRouteResult
            // Falls back to -1 when content holds no id for the existing route.
            state.details?.putLong("tracerouteRef", content.traceRouteResultId ?: -1)

            stateUpdate.invoke(state)
        }
    }

}
