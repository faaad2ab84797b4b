/*
 * Fills the details dialog for one stored performance measurement: measurement info, throughput
 * and latency figures, DNS, connection, reference server, notes, traceroute, and a speed line
 * chart with a matching box plot. The base class calls the overridden hooks. showResult runs the
 * per-section setters in a fixed order and then decides from the last phase reached whether the
 * performance card is shown. init binds the card's visibility, creates the three chart series
 * once, redraws the chart whenever a series toggle changes, and follows theme changes until
 * dispose cancels that subscription. Values are read by key from PerformanceDetails, and absent or
 * empty values are shown as "--", "-" or "n/a".
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.Theming.colorIcon
import ch.dorlavo.library.desktop.core.ui.Theming.colorItr
import ch.dorlavo.library.desktop.core.ui.Theming.colorItrDark
import ch.dorlavo.library.desktop.core.ui.Theming.colorPerformance
import ch.dorlavo.library.desktop.core.ui.Theming.colorPerformanceDark
import ch.dorlavo.library.desktop.core.ui.Theming.colorSpeed
import ch.dorlavo.library.desktop.core.ui.Theming.colorSpeedDark
import ch.dorlavo.library.desktop.core.ui.Theming.colorText
import ch.dorlavo.library.desktop.core.ui.Theming.isDarkTheme
import ch.dorlavo.library.desktop.core.ui.Theming.themeProperty
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.uxtest.model.ReferenceSystem
import ch.dorlavo.uxtest.model.TracerouteResult
import ch.dorlavo.uxtest.model.parseNetworkInformationJson
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.BoxPlotData
import ch.dorlavo.uxtest.ui.HoveredThresholdNode
import ch.dorlavo.uxtest.ui.showTracerouteData
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import ch.dorlavo.uxtest.utils.getMillisFromNanos

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Date

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.chart.XYChart
import javafx.scene.control.Tooltip
import javafx.scene.layout.GridPane

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.javafx.JavaFx

import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.koin.core.component.inject

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.readValue

/**
 * resultUi is the typed view used for all performance-specific controls, while the inherited ui is
 * used for the current result, the close handler and the connection note row.
 */
class PerformanceResultDetailsController(
    private val resultUi: PerformanceResultDetails
) : BaseResultDetailsController<PerformanceDetails>(resultUi) {

    /**
     * Both services are resolved through Koin's inject delegate, so they are looked up on first
     * access and not when the controller is constructed.
     */
    private val dbService: PerformanceDBService by inject()
    private val internalSettings: InternalSettings by inject()

    /**
     * The three series stay null until initSeries runs and are then reused for every result.
     * createChartSeries clears and refills their data, which is why every access goes through a
     * safe call.
     */
    private var downloadSeries: XYChart.Series<Number, Number>? = null
    private var uploadServerSeries: XYChart.Series<Number, Number>? = null
    private var uploadSeries: XYChart.Series<Number, Number>? = null

    /**
     * Invokes the handler registered under "close" with a null argument, and does nothing if no
     * such handler exists.
     */
    override fun ok() {
        ui.handler["close"]?.invoke(null)
    }

    /**
     * The icon reflects the state after the toggle: with the line chart visible it offers the
     * bar-chart symbol, otherwise the line-chart symbol. The -1.0 translate lifts the icon by one
     * pixel, and init's theme subscription builds the same icon again when the theme changes.
     */
    fun swapGraphs() {
        resultUi.speedChart.isVisible = !resultUi.speedChart.isVisible

        resultUi.graphSwitcher.setGraphic(createMaterialIcon(
            if (resultUi.speedChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
            20,
            if (isDarkTheme) colorIcon else colorText
        ).also { it.translateY = -1.0 })
    }

    /**
     * Both labels are translated on every read, so they follow the current resource;
     * updateLanguage assigns them to the chart axes.
     */
    val xAxisLabel: String
        get() = translate("measurement.traffic.chart.time", resource)
    val yAxisLabel: String
        get() = translate("measurement.traffic.chart.speed", resource)

    /**
     * Hands the stored neighbour id to switchDetails. That id is null when the record has no
     * predecessor, and nothing happens at all while no result is loaded.
     */
    override fun previous() {
        val currentResult = ui.result
        if (currentResult != null) {
            switchDetails(currentResult.getNullableLong("id.previous"))
        }
    }

    /**
     * Same as previous() but with the "id.next" key.
     */
    override fun next() {
        val currentResult = ui.result
        if (currentResult != null) {
            switchDetails(currentResult.getNullableLong("id.next"))
        }
    }

    /**
     * Set only by fillTraceRoute after the traceroute JSON has been parsed, and reset to null by
     * setReferenceSystemData before each load, so a traceroute from an earlier result is not shown
     * again.
     */
    private var tracerouteResult: TracerouteResult? = null

    /**
     * Does nothing while no traceroute has been parsed for the current result.
     */
    override fun showTracerouteDetails() {
        tracerouteResult?.let { dialog.showTracerouteData(resource, null, it) }
    }

    /**
     * The JSON is parsed on the Default dispatcher, and only opening the window is moved onto the
     * JavaFX thread. It returns silently when there is no result, no "networkInformation" string,
     * or parsing yields null. Exceptions go to the logger-backed handler.
     */
    override fun showWifiEnvironmentDetails() {
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
            val result = ui.result ?: return@launch
            val json = result.getString("networkInformation") ?: return@launch
            val networkInformation = json.parseNetworkInformationJson()
            if (networkInformation != null)
                launch(Dispatchers.JavaFx) {
                    WifiEnvironmentDetailsShower(this@PerformanceResultDetailsController, networkInformation).show()
                }
        }
    }

    /**
     * The base class uses this id when it reloads or switches results.
     */
    override fun PerformanceDetails.getId(): Long? = getLong("id")

    override suspend fun getOtherResultByID(id: Long)
        = dbService.getResult(id)

    /**
     * A missing key, or an optional that holds no value, counts as no neighbour, so the matching
     * navigation is unavailable.
     */
    override fun PerformanceDetails.hasPrevious(): Boolean = this.optionalLong("id.previous")?.isPresent ?: false
    override fun PerformanceDetails.hasNext(): Boolean = this.optionalLong("id.next")?.isPresent ?: false

    /**
     * Flags are stored as longs. Only 1 counts as true, and a missing key defaults to 0 (false).
     */
    override fun PerformanceDetails.wasSecure(): Boolean = this.getLong("tlsEnabled", 0) == 1L
    override fun PerformanceDetails.wasUploaded(): Boolean = this.getLong("uploadedToServer", 0) == 1L
    /**
     * This flag is inverted: upload counts as possible unless "uploadNotPossible" is exactly 1, so
     * a missing key means possible.
     */
    override fun PerformanceDetails.wasUploadPossible(): Boolean = this.getLong("uploadNotPossible", 0) != 1L

    /**
     * Returns null when the key is absent; otherwise it returns whatever ConnectionType.fromName
     * maps the stored name to.
     */
    override fun PerformanceDetails.connectionType(): ConnectionType? =
        this.getString("connectionType")
            ?.let { ConnectionType.fromName(it) }

    /**
     * The title is formatted from the series and test ids, for example a pattern with two number
     * placeholders and ids 12 and 3. The section setters then run, and the performance card's
     * visibility is decided last.
     */
    override fun PerformanceDetails.showResult(oldResult: PerformanceDetails?) {
        resultUi.dialogTitle.text = String.format(translate("results.details.title", resource), getLong("testSeriesId"), getLong("testTestId"))

        updateMeasurementIcons()

        updateMeasurementData()
        updatePerformanceData()
        updateConnectionData()
        updateReferenceSystemData()
        updateNotesData(oldResult)

        // The stored phase name is matched against phaseName. An unknown or missing name gives
        // null, and null is treated like a completed run.
        val lastPhase = getString("lastPhase")?.let { ln ->  PerformancePhase.entries.firstOrNull { it.phaseName == ln } }

        // When the run reached TCP_FCT or a later phase, the card is visible whenever the empty
        // label is hidden, and its managed state follows its own visibility. An earlier phase
        // hides the card and takes it out of layout.
        if (lastPhase == null || lastPhase.phaseOrdinal >= PerformancePhase.TCP_FCT.phaseOrdinal) {
            resultUi.performanceCard.card.managedProperty().bind(resultUi.performanceCard.card.visibleProperty())
            resultUi.performanceCard.card.visibleProperty().bind(resultUi.emptyLabel.visibleProperty().not())
        } else {
            // Bound JavaFX properties throw if set directly, so each binding is removed before the
            // fixed false values are written.
            resultUi.performanceCard.card.managedProperty().unbind()
            resultUi.performanceCard.card.isManaged = false
            resultUi.performanceCard.card.visibleProperty().unbind()
            resultUi.performanceCard.card.isVisible = false
        }
    }


    /**
     * These four hooks only forward to the private setters with resultUi. updateNotesData ignores
     * oldResult.
     */
    override fun PerformanceDetails.updateMeasurementData() {
        setMeasurementData(resultUi, this, wasSecure())
    }

    private fun PerformanceDetails.updatePerformanceData() {
        setPerformanceData(resultUi, this)
    }

    override fun PerformanceDetails.updateConnectionData() {
        setConnectionData(resultUi, this)
    }

    override fun PerformanceDetails.updateReferenceSystemData() {
        setReferenceSystemData(resultUi, this)
    }

    override fun PerformanceDetails.updateNotesData(oldResult: PerformanceDetails?) {
        setNotesData(resultUi, this)
    }

    override fun PerformanceDetails.getUserId(): Long = this.getLong("userId")

    /**
     * The in-memory record is changed first, so the shown result has the new notes, and the change
     * is then stored under the record's "id".
     */
    override suspend fun PerformanceDetails.updateNotes(notes: String) {
        this.putString("userNotes", notes)
        dbService.updateNotes(getLong("id"), notes)
    }

    /**
     * The card starts bound to the inverse of the empty label's visibility for both managed and
     * visible. showResult later rebinds it according to the last phase.
     */
    override fun init() {
        resultUi.performanceCard.card.managedProperty().bind(resultUi.emptyLabel.visibleProperty().not())
        resultUi.performanceCard.card.visibleProperty().bind(resultUi.emptyLabel.visibleProperty().not())
        initSeries()

        // One listener serves all three toggles. Any change redraws the chart and box plot from
        // the current result, and nothing happens while no result is loaded.
        val seriesSelection = object : ChangeListener<Boolean> {
            override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
                ui.result?.let { result -> createChartSeries(result) }
            }
        }
        resultUi.toggleSeriesDownload.selectedProperty().addListener(seriesSelection)
        resultUi.toggleSeriesServerUpload.selectedProperty().addListener(seriesSelection)
        resultUi.toggleSeriesUpload.selectedProperty().addListener(seriesSelection)
        // The subscription is kept in themeSub so dispose can cancel it. The axis, tick and text
        // colours all use the icon colour on dark themes and the text colour otherwise.
        themeSub = themeProperty.subscribeCompat { v ->
            val axesColor = if (v.isDark) colorIcon else colorText
            resultUi.boxPlot.run {
                // noRedraw is raised while axesColor and axesTickColor are set and lowered before
                // axesTextColor, so that last assignment is the one made with redrawing allowed.
                noRedraw = true
                this.axesColor = axesColor
                axesTickColor = axesColor
                noRedraw = false
                axesTextColor = axesColor
            }

            // Same icon rule as swapGraphs, rebuilt so its colour matches the new theme.
            resultUi.graphSwitcher.setGraphic(createMaterialIcon(
                if (resultUi.speedChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
                20,
                if (isDarkTheme) colorIcon else colorText
            ).also { it.translateY = -1.0 })
        }

        // The base init runs only after the series, toggle listeners and theme subscription are in
        // place.
        super.init()
    }

    private var themeSub: Subscription? = null
    /**
     * Cancels the theme subscription before the base dispose so the closure holding resultUi is no
     * longer called.
     */
    override fun dispose() {
        themeSub?.unsubscribe()
        super.dispose()
    }

    /**
     * Each series is created only if still null, so repeated calls do not add duplicate series to
     * the chart. The series are added in the order download, server upload, local upload. The
     * local-upload name is translated once, at creation.
     */
    private fun initSeries() {
        val chart = resultUi.speedChart
        if (downloadSeries == null) {
            downloadSeries = ChartUtils.createAndAddTrafficSeries(chart, "Download", false)
        }

        if (uploadServerSeries == null) {
            uploadServerSeries = ChartUtils.createAndAddTrafficSeries(chart, "Upload", false)
        }

        if (uploadSeries == null) uploadSeries = ChartUtils.createAndAddTrafficSeries(chart, "Upload " + translate("menu.results.details.upload.local", resource), false)
    }

    /**
     * The title and axis labels need a result and are skipped without one. All the static titles
     * below are set in every case.
     */
    override fun updateLanguage() {
        super.updateLanguage()

        val result = resultUi.result
        if (result != null) {
            resultUi.dialogTitle.text = String.format(translate("results.details.title", resource), result.getLong("testSeriesId"), result.getLong("testTestId"))

            resultUi.speedChart.xAxis.label = xAxisLabel
            resultUi.speedChart.yAxis.label = yAxisLabel
        }

        resultUi.performanceCard.title.text = translate("results.details.performance.header", resource)
        resultUi.pTcpDownloadHeader.text = translate("results.details.performance.dl", resource)
        resultUi.pTcpDownloadAvgTitle.text = translate("results.details.performance.dl.avg", resource)
        resultUi.pTcpDownloadMaxTitle.text = translate("results.details.performance.dl.max", resource)
        resultUi.pTcpDownloadMinTitle.text = translate("results.details.performance.dl.min", resource)
        resultUi.pTcpDownloadStreamsTitle.text = translate("results.details.performance.dl.streams", resource)
        resultUi.pTcpUploadServerHeader.text = translate("results.details.performance.ul", resource)
        resultUi.pTcpUploadServerMessage.text = translate("results.details.performance.ul.missing", resource)
        resultUi.pTcpUploadServerAvgTitle.text = translate("results.details.performance.ul.avg", resource)
        resultUi.pTcpUploadServerMaxTitle.text = translate("results.details.performance.ul.max", resource)
        resultUi.pTcpUploadServerMinTitle.text = translate("results.details.performance.ul.min", resource)
        resultUi.pTcpUploadServerStreamsTitle.text = translate("results.details.performance.ul.streams", resource)
        // The local-upload titles copy the server-upload texts set just above, and the header adds
        // the "local" suffix, so these lines must stay after the server-upload ones.
        resultUi.pTcpUploadHeader.text = resultUi.pTcpUploadServerHeader.text + " " + translate("menu.results.details.upload.local", resource)
        resultUi.pTcpUploadAvgTitle.text = resultUi.pTcpUploadServerAvgTitle.text
        resultUi.pTcpUploadMaxTitle.text = resultUi.pTcpUploadServerMaxTitle.text
        resultUi.pTcpUploadMinTitle.text = resultUi.pTcpUploadServerMinTitle.text
        resultUi.pTcpUploadStreamsTitle.text = resultUi.pTcpUploadServerStreamsTitle.text
        resultUi.pRttHeader.text = translate("results.details.performance.rtt", resource)
        // The protocol headers "TCP" and "ICMP" are literal and not translated.
        resultUi.pTcpRttHeader.text = "TCP"
        resultUi.pTcpRttAvgTitle.text = translate("results.details.performance.rtt.avg", resource)
        resultUi.pTcpRttMinTitle.text = translate("results.details.performance.rtt.min", resource)
        resultUi.pTcpRttMaxTitle.text = translate("results.details.performance.rtt.max", resource)
        resultUi.pTcpRttJitterAvgTitle.text = translate("results.details.performance.rtt.jitterAvg", resource)
        resultUi.pTcpRttPacketLossTitle.text = translate("results.details.performance.rtt.packetLoss", resource)
        resultUi.pIcmpHeader.text = "ICMP"
        // The ICMP and gateway rows reuse the TCP RTT titles, so they depend on those titles
        // having been set first.
        resultUi.pIcmpAvgTitle.text = resultUi.pTcpRttAvgTitle.text
        resultUi.pIcmpMinTitle.text = resultUi.pTcpRttMinTitle.text
        resultUi.pIcmpMaxTitle.text = resultUi.pTcpRttMaxTitle.text
        resultUi.pIcmpJitterAvgTitle.text = resultUi.pTcpRttJitterAvgTitle.text
        resultUi.pIcmpPacketLossTitle.text = resultUi.pTcpRttPacketLossTitle.text
        resultUi.pIcmpGatewayHeader.text = translate("results.details.performance.icmpgateway", resource)
        resultUi.pIcmpGatewayAvgTitle.text = resultUi.pTcpRttAvgTitle.text
        resultUi.pIcmpGatewayMinTitle.text = resultUi.pTcpRttMinTitle.text
        resultUi.pIcmpGatewayMaxTitle.text = resultUi.pTcpRttMaxTitle.text
        resultUi.pIcmpGatewayJitterAvgTitle.text = resultUi.pTcpRttJitterAvgTitle.text
        resultUi.pIcmpGatewayPacketLossTitle.text = resultUi.pTcpRttPacketLossTitle.text
        resultUi.pTcpFctTitle2.text = " (" + translate("results.details.performance.rtt.fct", resource) + ")"
        resultUi.pDnsHeader.text = translate("measurement.dns.title", resource)
        resultUi.pDnsServerTitle.text = translate("measurement.dns.server.title", resource)
        resultUi.pDnsServerIpTitle.text = translate("measurement.dns.server-ip.title", resource)
        resultUi.pDnsTargetTitle.text = translate("measurement.dns.target.title", resource)
        resultUi.pDnsTargetIpTitle.text = translate("measurement.dns.target-ip.title", resource)
        resultUi.pDnsTiming1Title.text = translate("measurement.dns.timing.title", resource)
        resultUi.pDnsTiming2Title.text = translate("measurement.dns.timing.cache.title", resource)
        resultUi.pTcpDownloadBytesTitle.text = translate("results.details.performance.bytes.dl", resource)
        resultUi.pTcpUploadBytesTitle.text = translate("results.details.performance.bytes.ul", resource)
        resultUi.pBytesTotalTitle.text = translate("results.details.performance.bytes.total", resource)

        resultUi.graphSwitcher.updateTooltip(resource, "measurement.traffic.graphSwitcher")
        // The toggle captions reuse the section headers, so they also depend on the assignments
        // above.
        resultUi.toggleSeriesDownload.text = resultUi.pTcpDownloadHeader.text
        resultUi.toggleSeriesServerUpload.text = resultUi.pTcpUploadServerHeader.text
        resultUi.toggleSeriesServerUpload.updateTooltip(resource, "measurement.upload.server.note")
        resultUi.toggleSeriesUpload.text = resultUi.pTcpUploadHeader.text

        //update tooltip
        val result2 = ui.result
        // The reference tooltip is refreshed only when the server address resolves.
        // InetAddress.getByName parses a literal IP without a lookup but resolves a hostname, and
        // an UnknownHostException leaves the tooltip as it is.
        if (result2 != null) {
            val serverIp = result2.getString("testServerIP")?.let { ip -> try { InetAddress.getByName(ip) } catch (e: UnknownHostException) { null } }

            if (serverIp != null)
                updateRefSystemInfoTooltip(serverIp)
        }

    }

    /**
     * Each update starts with every Wi-Fi row hidden, so rows from a previous Wi-Fi result do not
     * stay visible unless they are shown again for this result.
     */
    override fun update(oldResult: PerformanceDetails?) {
        resultUi.cWifiRadioTypeTitle.isVisible = false
        resultUi.cWifiBandTitle.isVisible = false
        resultUi.cWifiChannelTitle.isVisible = false
        resultUi.cWifiNetworkCountTitle.isVisible = false
        resultUi.cWifiSameNetworkChannelCountTitle.isVisible = false
        resultUi.cWifiSignalStrengthTitle.isVisible = false
        resultUi.cWifiSignalStrengthBar.isVisible = false
        resultUi.cWifiNeighborNetworkChannelCountTitle.isVisible = false
        resultUi.cWifiBitrateRecTitle.isVisible = false
        resultUi.cWifiBitrateTransTitle.isVisible = false
        resultUi.cWifiShowDetails.isVisible = false

        super.update(oldResult)
    }


    private fun setMeasurementData(view: PerformanceResultDetails, result: PerformanceDetails, tls: Boolean) {

        //set measurement data
        view.mSeriesValue.text =
            String.format(
                translate("root.table.column.seriesTest.format", resource),
                result.getFormattedStringByKey("testSeriesId"),
                result.getFormattedStringByKey("testTestId")
            )

        view.mUserIdValue.text = result.getFormattedStringByKey("userId")

        // A timestamp of 0 or below is treated as unknown. Both labels also fall back to "-" when
        // no date or time format is available.
        val timestamp = result.getLong("testTimestamp")
        view.mDateValue.text = if (timestamp > 0) dateFormat?.format(Date(timestamp)) ?: "-" else "-"
        view.mTimeValue.text = if (timestamp > 0) timeFormat?.format(Date(timestamp)) ?: "-" else "-"

        view.mAppVersionValue.text = result.getString("appVersion")
        // The version name and code are also stored in the label's properties map, where other
        // code can read them without parsing the text.
        view.mAppVersionValue.properties["appVersion"] = result.getString("appVersion")
        view.mAppVersionValue.properties["appVersionCode"] = result.getString("appVersionCode")

        // The key is built from the boolean, giving a ".true" or ".false" suffix.
        view.mSecureValue.text = translate("results.list.card.secure." + tls, resource)
    }

    /**
     * Gathers the parsed network information, the RTT average and the reachability status, then
     * forwards them. The status is matched by enum name, and an unknown name gives null. The
     * qualified receiver calls the controller's three-argument buildLimits instead of this
     * extension.
     */
    override suspend fun PerformanceDetails.buildLimits() {
        val networkInformation = getString("networkInformation")?.let { it.parseNetworkInformationJson() }
        val rtt = getLong("rttAverage")
        val reachable = getString("reachabilityStatus")?.let { s -> ReachabilityCheck.Status.entries.firstOrNull { it.name == s } }

        this@PerformanceResultDetailsController.buildLimits(networkInformation, rtt, reachable)
    }

    /**
     * The "?.ifEmpty { null } ?: "--"" chain turns both a missing and an empty formatted value
     * into "--".
     */
    private fun setPerformanceData(view: PerformanceResultDetails, result: PerformanceDetails) {
        //set performance data
        view.pTcpDownloadAvgValue.text = result.getFormattedStringByKey("downloadAverage")?.ifEmpty { null } ?: "--"
        view.pTcpDownloadMaxValue.text = result.getFormattedStringByKey("downloadMaximum")?.ifEmpty { null } ?: "--"
        view.pTcpDownloadMinValue.text = result.getFormattedStringByKey("downloadMinimum")?.ifEmpty { null } ?: "--"
        view.pTcpDownloadStreamsValue.text = result.getFormattedStringByKey("downloadStreamInfo")?.ifEmpty { null } ?: "--"

        //upload only if available
        val uploadServerAvg = result.optionalLong("uploadServerAverage")
        val uploadServerMax = result.optionalLong("uploadServerMaximum")
        // Server upload figures are filled in only when both average and maximum are present and
        // non-zero. Otherwise only the explanatory message is made visible.
        if (!uploadServerAvg.isPresent || uploadServerAvg.get() == 0L || !uploadServerMax.isPresent || uploadServerMax.get() == 0L) {
            view.pTcpUploadServerMessage.isVisible = true
        } else {
            view.pTcpUploadServerAvgValue.text = result.getFormattedStringByKey("uploadServerAverage")?.ifEmpty { null } ?: "--"
            view.pTcpUploadServerMaxValue.text = result.getFormattedStringByKey("uploadServerMaximum")?.ifEmpty { null } ?: "--"
            view.pTcpUploadServerMinValue.text = result.getFormattedStringByKey("uploadServerMinimum")?.ifEmpty { null } ?: "--"
            view.pTcpUploadServerStreamsValue.text = result.getFormattedStringByKey("uploadStreamInfo")?.ifEmpty { null } ?: "--"
            view.pTcpUploadServerMessage.isVisible = false
        }

        //local upload always available
        view.pTcpUploadAvgValue.text = result.getFormattedStringByKey("uploadAverage")?.ifEmpty { null } ?: "--"
        view.pTcpUploadMaxValue.text = result.getFormattedStringByKey("uploadMaximum")?.ifEmpty { null } ?: "--"
        view.pTcpUploadMinValue.text = result.getFormattedStringByKey("uploadMinimum")?.ifEmpty { null } ?: "--"
        view.pTcpUploadStreamsValue.text = result.getFormattedStringByKey("uploadStreamInfo")?.ifEmpty { null } ?: "--"

        // tcp / rtt
        view.pTcpRttAvgValue.text = result.getNullableLong("rttAverage.nano")?.let { getMillisFromNanos(it, 1) } ?: result.getFormattedStringByKey("rttAverage") ?: "--"
        view.pTcpRttMinValue.text = result.getNullableLong("rttMinimum.nano")?.let { getMillisFromNanos(it, 1) } ?: result.getFormattedStringByKey("rttMinimum") ?: "--"
        view.pTcpRttMaxValue.text = result.getNullableLong("rttMaximum.nano")?.let { getMillisFromNanos(it, 1) } ?: "--"
        view.pTcpRttJitterAvgValue.text = result.getNullableLong("rttJitterAvg.nano")?.let { getMillisFromNanos(it, 1) } ?: "--"

        val rttLost = result.getNullableLong("rttPacketsLost")
        val rttSent = result.getNullableLong("rttPacketsSend")
        // Loss is lost / sent × 100, rounded with roundToLong, and a sent count of 0 is replaced
        // by 1 to avoid division by zero. For example, 3 lost of 40 sent gives 7.5, shown as "8
        // %". Either count missing shows "--".
        view.pTcpRttPacketLossValue.text = if (rttLost != null && rttSent != null)
            "${(rttLost.toDouble() / rttSent.let { if (it == 0L) 1 else it } * 100.0).roundToLong()} %"
        else "--"

        // tcp / icmp
        view.pIcmpAvgValue.text = result.getNullableLong("icmpAverage.nano")?.let { getMillisFromNanos(it, 1) } ?: result.getFormattedStringByKey("icmpAverage") ?: "--"
        view.pIcmpMinValue.text = result.getNullableLong("icmpMinimum.nano")?.let { getMillisFromNanos(it, 1) } ?: result.getFormattedStringByKey("icmpMinimum") ?: "--"
        view.pIcmpMaxValue.text = result.getNullableLong("icmpMaximum.nano")?.let { getMillisFromNanos(it, 1) } ?: "--"
        view.pIcmpJitterAvgValue.text = result.getNullableLong("icmpJitterAvg.nano")?.let { getMillisFromNanos(it, 1) } ?: "--"

        val icmpLost = result.getNullableLong("icmpPacketsLost")
        val icmpSent = result.getNullableLong("icmpPacketsSend")
        view.pIcmpPacketLossValue.text = if (icmpLost != null && icmpSent != null)
            "${(icmpLost.toDouble() / icmpSent.let { if (it == 0L) 1 else it } * 100.0).roundToLong()} %"
        else "--"

        // icmp / gateway
        view.pIcmpGatewayAvgValue.text = result.getNullableLong("icmpGatewayAverage.nano")?.let { getMillisFromNanos(it, 1) } ?: result.getFormattedStringByKey("icmpGatewayAverage") ?: "--"
        view.pIcmpGatewayMinValue.text = result.getNullableLong("icmpGatewayMinimum.nano")?.let { getMillisFromNanos(it, 1) } ?: result.getFormattedStringByKey("icmpGatewayMinimum") ?: "--"
        view.pIcmpGatewayMaxValue.text = result.getNullableLong("icmpGatewayMaximum.nano")?.let { getMillisFromNanos(it, 1) } ?: "--"
        view.pIcmpGatewayJitterAvgValue.text = result.getNullableLong("icmpGwJitterAvg.nano")?.let { getMillisFromNanos(it, 1) } ?: "--"

        val gwLost = result.getNullableLong("icmpGwPacketsLost")
        val gwSent = result.getNullableLong("icmpGwPacketsSend")
        view.pIcmpGatewayPacketLossValue.text = if (gwLost != null && gwSent != null)
            "${(gwLost.toDouble() / gwSent.let { if (it == 0L) 1 else it } * 100.0).roundToLong()} %"
        else "--"

        //fct
        view.pTcpFctValue.text = result.getFormattedStringByKey("fctResult")

        //dns
        val dnsServer = result.optionalString("dnsServer")
        val dnsServerIp = result.optionalString("dnsIp")
        val dnsTarget = result.optionalString("dnsTarget")
        val dnsTargetIp = result.optionalString("dnsTargetIp")
        val dnsT1 = result.getNullableLong("dnsTime1st.nano")
        val dnsT2 = result.getNullableLong("dnsTime2nd.nano")

        // The DNS header is shown when at least one of the six DNS values exists.
        view.pDnsHeader.isVisible = dnsServer.isPresent || dnsServerIp.isPresent || dnsTarget.isPresent || dnsTargetIp.isPresent ||
                dnsT1 != null || dnsT2 != null

        // A missing value shows "n/a" with no tooltip. A present value is also used as the tooltip
        // text so long names stay readable.
        view.pDnsServerValue.text = GetSystemInfo.getOrNull(dnsServer) ?: "n/a"
        view.pDnsServerValue.tooltip = GetSystemInfo.getOrNull(dnsServer)?.let { Tooltip(it) }

        view.pDnsServerIpValue.text = GetSystemInfo.getOrNull(dnsServerIp) ?: "n/a"
        view.pDnsServerIpValue.tooltip = GetSystemInfo.getOrNull(dnsServerIp)?.let { Tooltip(it) }

        // The target name and IP fall back to the server's values when they have no value of their
        // own.
        view.pDnsTargetValue.text = GetSystemInfo.getOrNull(dnsTarget) ?: GetSystemInfo.getOrNull(dnsServer) ?: "n/a"
        view.pDnsTargetValue.tooltip = (GetSystemInfo.getOrNull(dnsTarget) ?: GetSystemInfo.getOrNull(dnsServer))?.let { Tooltip(it) }

        view.pDnsTargetIpValue.text = GetSystemInfo.getOrNull(dnsTargetIp) ?: GetSystemInfo.getOrNull(dnsServerIp) ?: "n/a"
        view.pDnsTargetIpValue.tooltip = (GetSystemInfo.getOrNull(dnsTargetIp) ?: GetSystemInfo.getOrNull(dnsServerIp))?.let { Tooltip(it) }

        // When server and target show the same name, the server rows are replaced by "--" so the
        // name appears once. For example, if there is no target and the server is X, the target
        // row shows X and the server rows show "--". Only the names are compared, but both server
        // labels are cleared.
        if (view.pDnsServerValue.text == view.pDnsTargetValue.text && view.pDnsServerValue.text != "n/a") {
            view.pDnsServerValue.text = "--"
            view.pDnsServerValue.tooltip = null
            view.pDnsServerIpValue.text = "--"
            view.pDnsServerIpValue.tooltip = null
        }

        // DNS timings show "n/a" instead of "--" when absent.
        view.pDnsTiming1Value.text = dnsT1?.let { getMillisFromNanos(it, 1) } ?: "n/a"
        view.pDnsTiming2Value.text = dnsT2?.let { getMillisFromNanos(it, 1) } ?: "n/a"

        //bytes
        view.pTcpDownloadBytesValue.text = result.getFormattedStringByKey("downloadedBytes")
        view.pTcpUploadBytesValue.text = result.getFormattedStringByKey("uploadedBytes")
        view.pBytesTotalValue.text = result.getFormattedStringByKey("totalBytes")

        // add packet loss info to gateway tooltip
        val packetLossGW = result.getFormattedStringByKey("icmpGatewayPacketloss")
        if (packetLossGW != null)
            view.pIcmpGatewayHeader.tooltip = Tooltip(String.format("Packet loss to Gateway (inaccurate): %s", packetLossGW))
        else
            view.pIcmpGatewayHeader.tooltip = null

        //traffic (eventually)
        createChartSeries(result)
    }

    private fun setConnectionData(view: PerformanceResultDetails, result: PerformanceDetails) {
        // runBlocking holds the calling thread until the network information is read. A null
        // result disables the Wi-Fi details button.
        val networkInformation = runBlocking(exceptionHandler(logger)) { NetworkInformationReader(result).read() }
        updateConnectionIcons(networkInformation)
        view.cWifiShowDetails.isDisable = networkInformation == null

        //set connection values
        val connectionTypeString = result.getString("connectionType")
        val connectionType = ConnectionType.fromName(connectionTypeString)
        val translatedType = connectionType?.let { translate("connectionType." + it.name, resource) } ?: "-"
        view.cTypeValue.text = translatedType
        // Layout rows are counted from the first Wi-Fi title. For Wi-Fi with network information,
        // displayWifiInformation returns the row where the following rows start. Any other
        // connection type hides the separator, and the IP rows take over the Wi-Fi rows' position.
        var row = GridPane.getRowIndex(view.cWifiRadioTypeTitle)

        if (connectionType == ConnectionType.WIFI) {
            if (networkInformation != null)
                row = networkInformation.displayWifiInformation()
        } else {
            view.cIpSeparator.isVisible = false
        }

        // titles share the row of their value
        GridPane.setRowIndex(view.cIpSeparator, row++)
        GridPane.setRowIndex(view.cDeviceIpTitle, row)
        GridPane.setRowIndex(view.cDeviceIpValue, row++)
        GridPane.setRowIndex(view.cPublicIpTitle, row)
        GridPane.setRowIndex(view.cPublicIpValue, row++)

        view.cDeviceIpValue.text = result.getFormattedStringByKey("deviceIP") ?: "n/a"
        view.cDeviceIpValue.tooltip = Tooltip(view.cDeviceIpValue.text)
        view.cPublicIpValue.text = result.getFormattedStringByKey("externalIP") ?: "n/a"
        view.cPublicIpValue.tooltip = Tooltip(view.cPublicIpValue.text)

        // show the external IPv6 address when no device IP is known
        if (result.getString("externalIP")?.contains(":") == true && "n/a" == result.getString("deviceIP")) {
            view.cDeviceIpValue.text = result.getFormattedStringByKey("externalIP")
            view.cDeviceIpValue.tooltip = Tooltip(view.cDeviceIpValue.text)
        }

        // The stored text is mapped with Enum.valueOf.
        val satelliteConnectionType = result.getString("satelliteConnectionType")?.let { SatelliteConnectionDetection.Result.valueOf(it) }
        // No note row is shown when the type is absent, UNKNOWN or NOT_DETECTED. Any other value
        // adds the row at the row computed above, with text keyed by the enum name.
        if (satelliteConnectionType == null || satelliteConnectionType == SatelliteConnectionDetection.Result.UNKNOWN || satelliteConnectionType == SatelliteConnectionDetection.Result.NOT_DETECTED) {
            ui.removeConnectionNoteRow()
        } else {
            ui.addConnectionNoteRow(row) {
                text = translate("results.details.connection.sat.${satelliteConnectionType.name}", resource)
            }
        }
    }

    private fun setReferenceSystemData(view: PerformanceResultDetails, result: PerformanceDetails) {
        // "hsiServer" holds JSON for the reference system. A missing or empty string gives null,
        // and a parse failure is logged and also gives null, so the rest of the section is still
        // filled.
        val refSystem = try {
            result.getString("hsiServer")?.takeIf { it.isNotEmpty() }?.let {
                createDefaultObjectMapper().readValue<ReferenceSystem>(it)
            }
        } catch (ex: Exception) {
            logger.warn("Failed to parse reference system data", ex)
            null
        }

        //set reference system values
        val serverName = refSystem?.name
        // Name, country and city rows take part in layout only when that field exists. Hostname
        // and server IP are always shown, with "n/a" as the placeholder.
        view.rServerNameTitle.isManaged = serverName != null
        view.rServerNameValue.isManaged = serverName != null
        view.rServerNameValue.text = serverName ?: "n/a"
        view.rHostnameValue.text = result.getString("testServerName") ?: "n/a"
        view.rServerIpValue.text = result.getString("testServerIP") ?: "n/a"
        view.rServerIpValue.tooltip = Tooltip(view.rServerIpValue.text)
        // The server IP is resolved here the same way as in updateLanguage, but the tooltip update
        // is called even when resolution gives null, with true as its second argument.
        val referenceSystemIP = result.getString("testServerIP")?.let { try { InetAddress.getByName(it) } catch (e: UnknownHostException) { null } }
        updateRefSystemInfoTooltip(referenceSystemIP, true)
        val country = refSystem?.country
        view.rCountryTitle.isManaged = country != null
        view.rCountryValue.isManaged = country != null
        view.rCountryValue.text = country ?: "n/a"
        val city = refSystem?.city
        view.rCityTitle.isManaged = city != null
        view.rCityValue.isManaged = city != null
        // The value "Anycast" is shown as a translated text instead of a city name.
        if (city == "Anycast")
            view.rCityValue.text = translate("result.details.refServer.city.anycast", resource)
        else
            view.rCityValue.text = city ?: "n/a"

        // titles share the row of their value
        var row = GridPane.getRowIndex(view.rServerNameTitle)
        if (serverName != null) {
            GridPane.setRowIndex(view.rServerNameTitle, row)
            GridPane.setRowIndex(view.rServerNameValue, row++)
        }
        GridPane.setRowIndex(view.rHostnameTitle, row)
        GridPane.setRowIndex(view.rHostnameValue, row++)
        GridPane.setRowIndex(view.rServerIpTitle, row)
        GridPane.setRowIndex(view.rServerIpValue, row++)
        if (country != null) {
            GridPane.setRowIndex(view.rCountryTitle, row)
            GridPane.setRowIndex(view.rCountryValue, row++)
        }
        if (city != null) {
            GridPane.setRowIndex(view.rCityTitle, row)
            GridPane.setRowIndex(view.rCityValue, row++)
        }

        // Traceroute data is either stored inline or referenced by the id of another stored
        // result. With neither, the grid is hidden.
        val tracerouteGiven = result.hasValue("tracerouteData")
        val tracerouteRef = result.hasValue("tracerouteRef")
        if (!tracerouteGiven && !tracerouteRef) {
            view.traceRouteGrid.isVisible = false
        } else {
            // Cleared before loading so showTracerouteDetails cannot open the previous result's
            // traceroute.
            tracerouteResult = null
            if (tracerouteGiven) {
                fillTraceRoute(result, view, this)
            } else { // traceroute reference set, so load result from DB
                // A missing reference becomes -1, which hides the grid.
                val trResultId = result.getNullableLong("tracerouteRef") ?: -1L
                if (trResultId >= 0) {
                    // The referenced result is fetched inside a coroutine on the JavaFX
                    // dispatcher, so the grid is filled or hidden later, after this method has
                    // returned. If no result comes back for that id, the grid is hidden.
                    CoroutineScope(Dispatchers.JavaFx).launch {
                        val trResult = dbService.getResult(trResultId)
                        if (trResult != null) {
                            fillTraceRoute(trResult, view, this@PerformanceResultDetailsController)
                        } else {
                            view.traceRouteGrid.isVisible = false
                        }
                    }
                } else {
                    view.traceRouteGrid.isVisible = false
                }
            }
        }
    }

    /**
     * A missing note shows as an empty text area.
     */
    private fun setNotesData(view: PerformanceResultDetails, result: PerformanceDetails) {
        //write notes
        val ta = view.notesTextArea
        ta.text = result.getString("userNotes") ?: ""
    }

    private fun createChartSeries(result: PerformanceDetails) {
        // List(n) { … }.flatten() splits only when the string is non-empty: n is 1 for a non-empty
        // string and 0 otherwise. Samples are separated by "|", so "100|250|300" gives [100, 250,
        // 300]. Server-upload samples are doubled, so "100|250" gives [200, 500].
        val downloadResultList = List(result.getString("downloadResults")?.let { if (it.isEmpty()) 0 else 1 } ?: 0) { result.getString("downloadResults")!!.split("|").map { it.toLong() } }.flatten()
        val uploadServerResultList = List(result.getString("uploadServerResults")?.let { if (it.isEmpty()) 0 else 1 } ?: 0) { result.getString("uploadServerResults")!!.split("|").map { it.toLong() * 2 } }.flatten()
        val uploadResultList = List(result.getString("uploadResults")?.let { if (it.isEmpty()) 0 else 1 } ?: 0) { result.getString("uploadResults")!!.split("|").map { it.toLong() } }.flatten()

        // Every series is cleared and restarted with a (0, 0) point, so each line begins at the
        // origin. A series whose toggle is off keeps only that point.
        downloadSeries?.data?.clear()
        uploadServerSeries?.data?.clear()
        uploadSeries?.data?.clear()
        downloadSeries?.data?.add(XYChart.Data(0.0, 0))
        uploadServerSeries?.data?.add(XYChart.Data(0.0, 0))
        uploadSeries?.data?.add(XYChart.Data(0.0, 0))

        // Intervals default to 500 ms. The duration fallback is downloadStreamsDefault, or 10 when
        // that setting is negative.
        var downloadDataInterval = result.getLong("downloadDataInterval", 500) // 500ms (fallback value only)
        val downloadStreams = internalSettings.downloadStreamsDefault
        val downloadDuration = result.getLong("downloadDuration", if (downloadStreams < 0 ) 10 else downloadStreams.toLong())

        var uploadDataInterval = result.getLong("uploadDataInterval", 500) // 500ms (fallback value only)
        val uploadStreams = internalSettings.downloadStreamsDefault
        val uploadDuration = result.getLong("uploadDuration", if (uploadStreams < 0 ) 10 else uploadStreams.toLong())


        //avoid division from zero!
        downloadDataInterval = if (downloadDataInterval > 0) downloadDataInterval else 500
        uploadDataInterval = if (uploadDataInterval > 0) uploadDataInterval else 500

        // These hold the smallest and largest box-plot values across the selected series. They
        // stay null when no selected series contributes any values.
        var minBoxPlot: Double? = null
        var maxBoxPlot: Double? = null

        val boxPlotData = ArrayList<BoxPlotData>()

        if (resultUi.toggleSeriesDownload.isSelected) {
            // The x value is in seconds: index × interval / 1000, so with 500 ms, index 3 is at
            // 1.5 s. Only points above 0 get a hover node in the series colour.
            downloadResultList.forEachIndexed { index, value ->
                val elapsedTime = index * (downloadDataInterval / 1000.0)
                downloadSeries?.data?.let {
                    it += XYChart.Data<Number, Number>(elapsedTime, value)
                        .apply { if (value > 0) node = HoveredThresholdNode(value, colorItr) }
                }
            }
            //apply box plot (use the same range for box plot as plotted data)
            val maxDownload2 = downloadDuration * (1000 / downloadDataInterval)

            // The box plot skips the first sample and stops before the cap. With 25 samples and a
            // cap of 20, indices 1–19 are used, 19 values. With fewer than two samples the list is
            // empty.
            val values = (if (downloadResultList.size > 1) downloadResultList.map { it.toDouble() }.subList(1, minOf(downloadResultList.size, maxDownload2.toInt())) else emptyList())
            // The fill colour is the series colour at 0.9 opacity, and the outline uses the dark
            // variant.
            val color = colorItr.deriveColor(0.0, 1.0, 1.0, 0.9)
            val dataDownload = BoxPlotData(values, color, colorItrDark,"Download")
            boxPlotData.add(dataDownload)
            // Minimum and maximum are folded in from Double.MAX_VALUE and 0.0 respectively, so the
            // first contributing series sets the starting range.
            dataDownload.values.minOrNull()?.let { minBoxPlot = minOf(minBoxPlot ?: Double.MAX_VALUE, it) }
            dataDownload.values.maxOrNull()?.let { maxBoxPlot = maxOf(maxBoxPlot ?: 0.0, it) }
        }

        if (resultUi.toggleSeriesServerUpload.isSelected) {
            // Server upload is drawn only when it has samples. A second (0, 0) point is added, and
            // the samples are shifted by one interval, so with 500 ms the first sample sits at 0.5
            // s.
            if (uploadServerResultList.isNotEmpty()) {
                uploadServerSeries?.data?.add(XYChart.Data(0.0, 0))
                uploadServerResultList.forEachIndexed { index, value ->
                    val elapsedTime = (index + 1) * (uploadDataInterval / 1000.0) //we start after the first interval, thus + 1
                    uploadServerSeries?.data?.let {
                        it += XYChart.Data<Number, Number>(elapsedTime, value)
                            .apply { if (value > 0) node = HoveredThresholdNode(value, colorPerformance) }
                    }
                }
                //apply box plot (use the same range for box plot as plotted data)
                val maxUpload2 = uploadDuration * (1000 / uploadDataInterval)
                val values = (if (uploadServerResultList.size > 1) uploadServerResultList.map { it.toDouble() }
                    .subList(1, minOf(uploadServerResultList.size, maxUpload2.toInt())) else emptyList())
                val color = colorPerformance.deriveColor(0.0, 1.0, 1.0, 0.9)
                val dataUploadServer = BoxPlotData(values, color, colorPerformanceDark,"Upload")
                boxPlotData.add(dataUploadServer)
                dataUploadServer.values.minOrNull()?.let { minBoxPlot = minOf(minBoxPlot ?: Double.MAX_VALUE, it) }
                dataUploadServer.values.maxOrNull()?.let { maxBoxPlot = maxOf(maxBoxPlot ?: 0.0, it) }

                // A closing zero point is added one interval after the last sample. For example, 4
                // samples at 500 ms sit at 0.5–2.0 s, and the line drops to 0 at 2.5 s.
                val endOfUpload = (uploadServerResultList.size + 1) * (uploadDataInterval / 1000.0) //we start after the first interval, thus + 1
                uploadServerSeries?.data?.add(XYChart.Data(endOfUpload, 0))
            }
        }

        if (resultUi.toggleSeriesUpload.isSelected) {
            // Local upload is plotted like download, starting at index 0 but using the upload
            // interval.
            uploadResultList.forEachIndexed { index, value ->
                val elapsedTime = index * (uploadDataInterval / 1000.0)
                uploadSeries?.data?.let { it += XYChart.Data<Number, Number>(elapsedTime, value)
                    .apply { if (value > 0) node = HoveredThresholdNode(value, colorSpeed) } }
            }

            //apply box plot (use the same range for box plot as plotted data)
            val maxUpload2 = uploadDuration * (1000 / uploadDataInterval)

            val values = (if (uploadResultList.size > 1) uploadResultList.map { it.toDouble() }
                .subList(1, minOf(uploadResultList.size, maxUpload2.toInt())) else emptyList())
            val color = colorSpeed.deriveColor(0.0, 1.0, 1.0, 0.9)
            val dataUploadLocal = BoxPlotData(values, color, colorSpeedDark,"Upload " + translate("menu.results.details.upload.local", resource))
            boxPlotData.add(dataUploadLocal)
            dataUploadLocal.values.minOrNull()?.let { minBoxPlot = minOf(minBoxPlot ?: Double.MAX_VALUE, it) }
            dataUploadLocal.values.maxOrNull()?.let { maxBoxPlot = maxOf(maxBoxPlot ?: 0.0, it) }
        }

        // Colours are applied after the data is refilled, so points created by this call get the
        // series colour.
        downloadSeries?.let { ChartUtils.colorTrafficSeries(resultUi.speedChart, it, colorItr) }
        uploadSeries?.let { ChartUtils.colorTrafficSeries(resultUi.speedChart, it, colorSpeed) }
        uploadServerSeries?.let { ChartUtils.colorTrafficSeries(resultUi.speedChart, it, colorPerformance) }

        // minValue and maxValue are set with noRedraw raised, and data is assigned after it is
        // lowered, so the box plot takes the new range together with the new data.
        resultUi.boxPlot.run {
            noRedraw = true
            minValue = minBoxPlot
            maxValue = maxBoxPlot
            noRedraw = false
            data = boxPlotData
        }
    }

    /**
     * A single mapper is created lazily and shared. fillTraceRoute locks on it while parsing.
     */
    private val objectMapper: JsonMapper by lazy { createDefaultObjectMapper() }

    /**
     * The controller is passed in explicitly because this is also called from the coroutine that
     * loads a referenced traceroute. The grid is visible only when the JSON string is non-empty.
     */
    private fun fillTraceRoute(result: PerformanceDetails, view: PerformanceResultDetails, controller: PerformanceResultDetailsController) {
        //set traceroute data
        val trJson = result.getString("tracerouteData")
        view.traceRouteGrid.isVisible = !trJson.isNullOrEmpty()
        // On a successful parse, the result is stored for showTracerouteDetails and the hops are
        // shown as text. A missing or empty string shows "--" and leaves tracerouteResult
        // unchanged.
        view.trHopsValue.text = trJson?.takeIf { it.isNotEmpty() }?.let { data -> synchronized(controller.objectMapper) { controller.objectMapper.readValue(data, TracerouteResult::class.java) } }.let { result ->
            if (result != null) {
                controller.tracerouteResult = result
                result.hops.toString()
            }else "--"
        }
    }
}
