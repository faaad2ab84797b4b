/*
 * Serializes the buffer bloat result held in the measurement state to JSON, uploads it through the
 * results service and records the outcome back into the state. The steps run as prepare, then
 * start, then stop. Start leaves the produced JSON and the upload flag in two fields that stop
 * reads afterwards. If the upload did not succeed, stop writes that JSON to disk. Failures in
 * start are reported as phase failures, while JSON or disk problems are only reported as warnings.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatResultsService
import ch.dorlavo.uxtest.utils.createDefaultJsonMapperBuilder

import com.fasterxml.jackson.annotation.JsonInclude

import java.time.ZoneId

import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import tools.jackson.core.JacksonException

class SendPhase(
    stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (String) -> Unit
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(stateUpdate, messageUpdate), KoinComponent {

    private val logger: Logger by lazy { createLogger() }
    private val resource by inject<Resource>()
    private val resultsService by inject<BufferBloatResultsService>()

    /**
     * Set only in start when serialization produced text; stop uses it as the payload for the
     * local backup.
     */
    private var jsonContent: String? = null
    private var uploadedToServer = false

    /**
     * Rejects the setup when any of config, bufferBloat, series or measurement is null; stop later
     * relies on series and measurement being present.
     */
    override fun prepare(state: BufferBloatState) {
        if (
            state.config == null ||
            state.bufferBloat == null ||
            state.series == null || state.measurement == null
        ) {
            fail(PhaseFailure(
                phase = state.currentPhase,
                logMessage = "Invalid measurement setup.",
                detailMessageKey = "measurement.failure.invalidSetup",
                isFatal = true
            ))
        }
    }

    override suspend fun start(state: BufferBloatState) {
        logger.info("BufferBloat: Sending data for ${state.config?.type ?: "unknown"} ping measurement.")
        // In a multi-run, the formatted loop counter is prepended with one trailing space,
        // followed by the send message with series and measurement, each falling back to "-" when
        // null.
        messageUpdate(
            "${if (state.isMultiMeasurement) "${translate("measurement.bufferBloat.multirun", resource).format(state.currentLoop, state.totalLoops).trim()} " else ""}${
                translate(
                    "measurement.bufferBloat.send", resource
                ).format(state.series ?: "-", state.measurement ?: "-")
            }"
        )
        try {
            // Both inclusion rules are set to ALWAYS, so null and empty properties and contents
            // still appear in the exported JSON.
            val mapper = createDefaultJsonMapperBuilder().apply {
                changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.ALWAYS) }
                changeDefaultPropertyInclusion { it.withContentInclusion(JsonInclude.Include.ALWAYS) }
            }.build()

            // A JSON error is downgraded to a warning and yields null, so the phase continues
            // without uploading. A missing result also yields null.
            val json = try {
                // Make sure to not fail the creation of the json if an exception occurs during data preparation.
                // There might not even be any data to create the json.
                state.dbBufferBloatResult?.copy(
                    details = state.dbBufferBloatResult!!.details.toMutableMap().also { details ->
                        // Don't export these fields
                        details.remove("networkInformation")
                        details.remove("localAccessInfo")
                        // These keys are removed only from the copy's map; the state's own details
                        // keep them.
                        details.remove("hsiServer")
                    }
                )?.let {
                    mapper.writeValueAsString(it)
                }
            } catch (e: JacksonException) {
                logger.warn("Couldn't create JSON from result: ${e.message}", e)
                warn(PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "Send --> JsonProcessingException: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.bufferBloat.failure.send.createJson"
                ))
                null
            }

            json?.let {
                jsonContent = it
                logger.trace(Supplier { "[Upload BufferBloatResult] $it" })
                // The upload is attempted only when JSON exists, so uploadedToServer stays false
                // otherwise and stop will not save anything either.
                uploadedToServer = resultsService.uploadResult(state.config, it)
                // Prints "successful" or "unsuccessful" depending on the flag.
                logger.info("The result upload was ${if (uploadedToServer) "" else "un"}successful.")
            }
            // Written even when no JSON was built, in which case it carries the flag's current
            // value.
            state.uploaded = uploadedToServer
            // These flags go into the state's own details map after serialization, so they are not
            // part of the JSON just uploaded. For example, a successful run that uploaded gets
            // errorDuringTest 0 and uploadedToServer 1.
            state.dbBufferBloatResult?.details?.apply {
                this["errorDuringTest"] = if (state.successful) 0L else 1L
                this["uploadedToServer"] = if (state.uploaded) 1L else 0L
            }
            stateUpdate(state)
        } catch (e: PerformanceException) {
            fail(PhaseFailure(
                phase = state.currentPhase,
                logMessage = "Send --> PerformanceException: ${e.message}",
                exception = e,
                detailMessageKey = "measurement.bufferBloat.failure.send"
            ))
        } catch (e: Exception) {
            fail(PhaseFailure(
                phase = state.currentPhase,
                logMessage = "Send --> Other Exception: ${e.message}",
                exception = e,
                detailMessageKey = "measurement.bufferBloat.failure.send.other"
            ))
        }
    }

    /**
     * Runs the local backup only when nothing was uploaded and JSON text exists. Any exception
     * here becomes a warning rather than a failure.
     */
    override suspend fun stop(state: BufferBloatState) {
        // This is a cleanup to ensure the measurement result not getting lost.
        try {
            if (!uploadedToServer && !jsonContent.isNullOrEmpty()) {
                // The timestamp is startedAt taken in the system time zone and converted to epoch
                // milliseconds, or 0 when startedAt is null.
                val (saved, file) = resultsService.saveResultToDisk(
                    state.startedAt?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0L,
                    state.userId,
                    state.series!!.toLong(),
                    state.measurement!!.toLong(),
                    jsonContent!!
                )
                if (saved) {
                    logger.info("Saved the current result to the file ${file ?: "n/a"}.")
                } else {
                    // Includes "the" and the path only when a file was returned, for example "to
                    // the file x" versus just "to file".
                    logger.warn("Couldn't save the result to ${if (file != null) "the " else ""}file${file?.let { " $it" } ?: ""}.")
                }
            }
        } catch (e: Exception) {
            warn(PhaseFailure(
                phase = state.currentPhase,
                logMessage = "Send --> Something went wrong during the local result creation: ${e.message}",
                exception = e,
                detailMessageKey = "measurement.bufferBloat.failure.send.saveFailed"
            ))
        }
    }
}
