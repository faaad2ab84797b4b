/*
 * Builds a wireline result from the measurement data gathered earlier, turns it into XML in memory
 * and uploads it through the results service. When the upload is skipped or fails, stop writes
 * that same XML to disk instead. prepare fails fatally when config, results or details are
 * missing, and start relies on that check because it dereferences them with !!. start and stop
 * share xmlContent and uploadedToServer, so stop must run after start on the same instance. The
 * upload outcome, success flag and byte total are written back into the state and its details,
 * then published through stateUpdate.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.data.model.LocalAccessInfo
import ch.dorlavo.speedtest.library.data.model.builder.WirelineResult
import ch.dorlavo.speedtest.library.data.model.wireline.PerformanceApplet
import ch.dorlavo.speedtest.library.data.model.wireline.WirelineDescription
import ch.dorlavo.speedtest.library.utils.os.CheckOsAccess
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.PerformanceResultsService
import ch.dorlavo.uxtest.model.AppSettings
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.inject
import java.io.StringWriter
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The two constructor callbacks go to the base runner; this class uses them to publish the updated
 * state and the status line.
 */
class SendPhase(
    stateUpdate: (MeasurementState<PerformancePhase>) -> Unit,
    messageUpdate: (String) -> Unit
) : MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate) {

    private val logger: Logger by lazy { createLogger() }
    private val version: VersionInfoData by inject()
    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    private val resultsService: PerformanceResultsService by inject()

    /**
     * Starts as an empty string, so stop saves nothing when start never produced XML.
     */
    private var xmlContent: String? = ""
    /**
     * Starts true and only start sets it to false, so stop does nothing when start never ran; it
     * is never reset to true.
     */
    private var uploadedToServer = true

    override fun prepare(state: PerformanceState) {
        // Every value that start reads with !! is checked here, and a missing one is reported as a
        // fatal setup failure.
        if (
            state.config == null ||
            state.results == null ||
            state.details == null
        ) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Invalid measurement setup.",
                    detailMessageKey = "measurement.failure.invalidSetup",
                    isFatal = true
                )
            )
        }
    }

    override suspend fun start(state: PerformanceState) {
        // For a multi-measurement run, the translated template gets the current and total loop
        // counts and is trimmed with one trailing space, so it can prefix the send message;
        // otherwise the prefix is empty.
        val multiStatus = when (state.isMultiMeasurement) {
            true -> translate("measurement.multirun", resource)
                .format(state.currentLoop, state.totalLoops)
                .trim() + " "
            else -> ""
        }
        val config = state.config!!
        // The send template receives testSeriesId first and testId second.
        messageUpdate(multiStatus + String.format(translate("measurement.send", resource), config.testSeriesId, config.testId))

        val testResults = state.results!!
        val netInfo = state.networkInformation
        val details = state.details!!

        // apply the users subscription data
        val wiredSubscriptionData =
            WirelineDescription().also {
                it.connectionLocal = appSettings.connectedVia ?: "Other"
                // Only the part after the first slash is kept, e.g. "A/B/C" becomes "B/C"; a value
                // without a slash is kept as is, and null falls back to "Other".
                var ct = appSettings.connectionType
                if (ct?.contains("/") == true) {
                    ct = ct.substring(ct.indexOf("/") + 1)
                }
                it.connectionType = ct ?: "Other"
                it.connectionTypeDetail = appSettings.connectionSpeeds ?: "other"
                it.country = appSettings.selectedServer?.country
                it.language = appSettings.language
                // Locale.ROOT keeps a dot as the decimal separator under any system locale. Java's
                // formatter prints null arguments as "null", so a missing location gives null
                // coordinates in the JSON. Accuracy is rounded to a whole number, and the
                // timestamp is the send time, not the measurement time.
                it.browserGeoLocationData = String.format(
                    Locale.ROOT,
                    "{\"coords\":{\"latitude\":%f,\"longitude\":%f,\"altitude\":null,\"accuracy\":%d,\"altiAccuracy\":null,\"heading\":null,\"speed\":null},\"timestamp\":%d}",
                    appSettings.geoLocation?.location?.run { lat to lng }?.first,
                    appSettings.geoLocation?.location?.run { lat to lng }?.second,
                    appSettings.geoLocation?.accuracy?.roundToLong(),
                    System.currentTimeMillis()
                )
                it.appletVersion = version.appVersionString(withName = true, withPlatform = true)
                // The empty-string defaults put "" in these fields when a system property is
                // absent.
                it.javaVersion = System.getProperty("java.runtime.version", "")
                it.javaVendor = System.getProperty("java.vm.vendor", "")
                it.browser = state.details?.getString("UserAgent")
                it.os = System.getProperty("os.name", "")
                it.proxy = 0
        }

        // create the result object; interface details are only attached with OS access
        val access = CheckOsAccess()
        // Interface details are attached only when the network info carries them and CheckOsAccess
        // reports OS access; otherwise null is passed. appendLimitations is set before the applet
        // model is built from this object.
        val wiredResult =
                WirelineResult(
                    config,
                    testResults.downloadResult,
                    testResults.uploadResult,
                    testResults.rttResult,
                    testResults.icmpResult,
                    testResults.icmpResultGateway,
                    testResults.dnsResult,
                    testResults.traceRouteResult,
                    testResults.fctResult,
                    wiredSubscriptionData,
                    if (netInfo?.interfaceInformation != null && access.haveOsAccess()) {
                        netInfo.interfaceInformation
                    } else null
                ).also { it.appendLimitations = true }

        // apply the local access info
        val localAccessInfo = details.getString("localAccessInfo")
        // Local access info is set only for a non-null, non-empty string.
        if (!localAccessInfo.isNullOrEmpty()) {
            wiredResult.localAccessInfo = LocalAccessInfo(localAccessInfo)
        }

        // create the applet result model
        val appletResult: PerformanceApplet? = try {
            // A failure here is only a warning: appletResult becomes null and is still handed to
            // the XML writer below.
            wiredResult.createAppletResultModel()
        } catch (e: Exception) {
            warn(
                PhaseFailure(
                    state.currentPhase,
                    "Send --> Could not create result objects: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.performance.failure.send.createResult"
                )
            )
            null
        }

        // write the XML to memory
        val writeExceptions = mutableListOf<Exception>()
        // sw.toString() runs after the catch, so xmlContent holds whatever the writer had received
        // even when writing threw; writeExceptions records that failure so the upload is skipped.
        xmlContent = StringWriter().use { sw ->
            try {
                WirelineResult.storeAppletResultAsXml(appletResult, sw)
            } catch (e: Exception) {
                logger.warn("Error while transforming result to XML:", e)
                warn(
                    PhaseFailure(
                        state.currentPhase,
                        "Send --> Error while transforming result to XML: ${e.message}",
                        exception = e,
                        detailMessageKey = "measurement.performance.failure.send.createXml"
                    )
                )
                writeExceptions.add(e)
            }
            sw.toString()
        }
        // The Supplier delays building this possibly large string until trace logging is actually
        // enabled.
        logger.trace(Supplier { "XML-Content: $xmlContent" })

        // try to upload the XML
        try {
            // if some exception was thrown during writing
            if (writeExceptions.isNotEmpty()) {
                // there's nothing to upload if the write above failed
                uploadedToServer = false
            } else {
                // upload to server
                val didUploadSucceed = resultsService.uploadResult(
                    config,
                    xmlContent!!,
                    testResults.testServer,
                    config.subscriptionIp
                )
                // uploadResult reports failure as false rather than throwing, so this branch
                // clears the flag and warns, which makes stop save the XML locally.
                if (didUploadSucceed) {
                    logger.info("The result upload was successful.")
                } else {
                    uploadedToServer = false
                    warn(
                        PhaseFailure(
                            state.currentPhase,
                            "Send --> Result upload failed.",
                            detailMessageKey = "measurement.performance.failure.send.upload"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // An exception from the upload clears the flag the same way, but it is reported under
            // a separate detail key.
            uploadedToServer = false
            warn(
                PhaseFailure(
                    state.currentPhase,
                    "Send --> Result upload failed: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.performance.failure.send.upload.other"
                )
            )
        }

        //update some additional info
        state.uploaded = uploadedToServer
        // The results and details copies are kept in step: flags are stored as 0/1 longs, and
        // error messages are cleared.
        testResults.isSuccess = state.successful
        testResults.errorMessage = ""
        details.putLong("errorDuringTest", if (state.successful) 0 else 1)
        details.putString("errorMessage", "")
        details.putLong("uploadedToServer", if (uploadedToServer) 1 else 0)
        // totalBytes is the sum of TCP download and upload bytes, e.g. 700 + 300 = 1000.
        details.putLong("totalBytes", state.tcpDownloadBytes + state.tcpUploadBytes)
        // Publishes the state after all the fields above are set.
        stateUpdate(state)
    }

    /**
     * Saves the in-memory XML to disk when the upload did not succeed.
     */
    override suspend fun stop(state: PerformanceState) {
        // save the result locally on failed upload
        val xmlContent = this.xmlContent

        // Both conditions are needed: an unsent result with non-empty XML. When XML writing
        // failed, this saves whatever the writer held.
        if (!uploadedToServer && !xmlContent.isNullOrEmpty()) {
            // store the result to disk
            try {
                // startedAt is placed in the system default zone and converted to epoch
                // milliseconds; a missing start time gives 0.
                val timestamp = state.startedAt
                    ?.atZone(ZoneId.systemDefault())
                    ?.toInstant()
                    ?.toEpochMilli()
                    ?: 0L
                // The service returns a success flag and an optional file name, destructured here.
                val (isSavedLocally, fileName) = resultsService.saveResultToDisk(
                    timestamp,
                    state.results!!.seriesId,
                    state.results!!.testId,
                    xmlContent,
                    state.results!!.testServer,
                    state.config!!.subscriptionIp
                )
                if (isSavedLocally) {
                    logger.info("Saved the current result to the file ${fileName ?: "n/a"}.")
                } else {
                    // For fileName "r.xml" the message reads "Couldn't save the result to the file
                    // r.xml."; for null it reads "Couldn't save the result to file."
                    val fileNameString = if (fileName != null) "the " else ""
                    logger.warn("Couldn't save the result to ${fileNameString}file${fileName?.let { " $it" } ?: ""}.")
                }
            } catch (e: Exception) {
                // Any exception while saving, including one from the !! on results or config,
                // becomes a warning, so stop never throws from this block.
                warn(
                    PhaseFailure(
                        state.currentPhase,
                        "Send --> Something went wrong during the local result creation: ${e.message}",
                        exception = e,
                        detailMessageKey = "measurement.performance.failure.send.saveFailed"
                    )
                )
            }
        }

    }

}
