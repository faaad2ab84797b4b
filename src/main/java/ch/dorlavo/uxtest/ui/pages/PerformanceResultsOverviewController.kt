/*
 * Loads stored network performance results, orders them and turns them into the overview page:
 * traffic and round-trip-time charts, box plots, map markers and two summary grids. init wires the
 * filter, grouping-toggle, theme and locale listeners, and every redraw goes through updateCards.
 * updateCards rebuilds the chart series from scratch and then fills them from the shared results
 * list. The grouping toggle picks the path: per measurement, it fills line charts and box plots;
 * by hour or by weekday, fillByRange averages values into bar-chart buckets. The results list and
 * the fetching flag live in the companion object, so all controller instances share them.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.toLocalDateTime
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.BoxPlotData
import ch.dorlavo.uxtest.ui.HoveredThresholdNode
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultDetails
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter

import com.dlsc.gmapsfx.GoogleMapView
import com.dlsc.gmapsfx.javascript.event.UIEventType
import com.dlsc.gmapsfx.javascript.`object`.GoogleMap
import com.dlsc.gmapsfx.javascript.`object`.InfoWindow
import com.dlsc.gmapsfx.javascript.`object`.InfoWindowOptions
import com.dlsc.gmapsfx.javascript.`object`.LatLong
import com.dlsc.gmapsfx.javascript.`object`.Marker
import com.dlsc.gmapsfx.javascript.`object`.MarkerOptions

import java.text.SimpleDateFormat
import java.time.temporal.ChronoField
import java.util.Date

import javafx.beans.value.ChangeListener
import javafx.scene.chart.XYChart.Data
import javafx.scene.chart.XYChart.Series
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.paint.Color

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Services come from Koin by injection. Several members are internal because MapSetupAction,
 * ResultsUpdateAction, FilteredResultsCount and AllResultsCount are each constructed with this
 * controller.
 */
class PerformanceResultsOverviewController(ui: PerformanceResultsOverview) : UIController<PerformanceResultsOverview>(ui), KoinComponent {

    companion object {
        /**
         * Template for a marker's info window, filled by String.format in fillMarkers with 13
         * arguments in order: title, date caption, formatted date, download caption and value,
         * upload caption and value, the two RTT heading words, TCP name and value, ICMP name and
         * value. The four %.1f slots need Double arguments, which is why fillMarkers divides by
         * 1000000.0 before passing them. The HTML comments are passed through into the window
         * content.
         */
        private const val INFO_WINDOW_HTML = """<h3>%s</h3> <!-- title -->
            <table>
                <tr>
                    <td>%s</td> <!-- date & time -->
                    <td>%s</td>
                </tr>
                <tr>
                    <td>%s</td> <!-- down avg -->
                    <td>%.1f MBit/s</td>
                </tr>
                <tr>
                    <td>%s</td> <!-- up avg -->
                    <td>%.1f MBit/s</td>
                </tr>
                <tr>
                    <td colspan="2">%s %s</td> <!-- RTT, avg-->
                </tr>
                <tr>
                    <td> ⤷ %s</td> <!-- RTT TCP avg -->
                    <td>%.1f ms</td>
                </tr>
                <tr>
                    <td> ⤷ %s</td> <!-- RTT ICMP avg -->
                    <td>%.1f ms</td>
                </tr>
            </table>"""
        /**
         * Holds the sorted results, shared by every instance because it sits in the companion. It
         * stays null until the first load finishes, and updateCards does nothing while it is null.
         * A failed load leaves an empty list rather than null, so the charts are cleared.
         */
        internal var results: List<PerformanceDetails>? = null
        /**
         * While true, further initResults calls return at once, so two overlapping database loads
         * cannot race to write results.
         */
        private var fetching = false
    }

    private val logger: Logger by lazy { createLogger() }
    private val resource: Resource by inject()
    /**
     * filterPerformanceProperty drives reloads in init, and filterPerformance.limit caps the
     * displayed count in fillInfoTableGrid.
     */
    internal val appData: AppData by inject()
    private val dialog: OverlayDialog by inject()
    private val analytics: AnalyticsService by inject()
    internal val dbService: PerformanceDBService by inject()

    /**
     * Set only while updateSeriesAndConnectionData runs, so filter changes made during that
     * database update do not start a reload.
     */
    private var ignoreFilter = false
    /**
     * Line-chart series for the per-measurement view. initSeries replaces all of them on every
     * updateCards, so a reference held across a refresh points at a series that is no longer in
     * the chart.
     */
    private var downloadSeries: Series<String, Number>? = null
    private var uploadServerSeries: Series<String, Number>? = null
    private var uploadSeries: Series<String, Number>? = null
    private var rttTcpSeries: Series<String, Number>? = null
    private var rttIcmpSeries: Series<String, Number>? = null
    /**
     * Bar-chart series for the hour and weekday views, filled by fillByRange and also replaced on
     * every refresh.
     */
    private var downloadBarSeries: Series<String, Number>? = null
    private var uploadServerBarSeries: Series<String, Number>? = null
    private var uploadBarSeries: Series<String, Number>? = null
    private var rttTcpBarSeries: Series<String, Number>? = null
    private var rttIcmpBarSeries: Series<String, Number>? = null
    /**
     * Kept so dispose can cancel the theme subscription made in init.
     */
    private var themeSub: Subscription? = null

    internal var mapView: GoogleMapView? = null
    internal var map: GoogleMap? = null
    internal var showMap = false
    /**
     * updateCards places markers only once this is true; fillMarkers additionally skips marker
     * creation while mapView is null.
     */
    internal var mapInitDone = false

    /**
     * The caption follows the selected grouping toggle. The empty-string branch applies only when
     * the selected toggle is none of the three known ones.
     */
    val trafficXAxisLabel: String
        get() = when (ui.toggleGroup.selectedToggle) {
            ui.toggleByMeasurements -> resource.getSafeString("measurement.traffic.chart.measurement")
            ui.toggleByTimeOfDay -> resource.getSafeString("measurement.traffic.chart.hour")
            ui.toggleByDayOfWeek -> resource.getSafeString("measurement.traffic.chart.day")
            else -> ""
        }

    val trafficYAxisLabel: String
        get() = resource.getSafeString("measurement.traffic.chart.speed")

    /**
     * Uses the same toggle-to-caption mapping as trafficXAxisLabel; only the y-axis caption
     * differs between the two charts.
     */
    val rttXAxisLabel: String
        get() = when (ui.toggleGroup.selectedToggle) {
            ui.toggleByMeasurements -> resource.getSafeString("measurement.traffic.chart.measurement")
            ui.toggleByTimeOfDay -> resource.getSafeString("measurement.traffic.chart.hour")
            ui.toggleByDayOfWeek -> resource.getSafeString("measurement.traffic.chart.day")
            else -> ""
        }

    val rttYAxisLabel: String
        get() = resource.getSafeString("measurement.traffic.chart.rtt")

    /**
     * Flips between the line chart and whatever shares its place, then sets the button icon from
     * the new state. The icon shows a bar chart while the line chart is visible, and a line chart
     * otherwise, so it always names the view the click will switch to.
     */
    fun swapTrafficGraphs() {
        ui.trafficChart.isVisible = !ui.trafficChart.isVisible
        val button = ui.trafficGraphSwitcher
        val icon = createMaterialIcon(if (ui.trafficChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
            20, if (Theming.isDarkTheme) Theming.colorIcon else Theming.colorText)
        // Shifts the freshly created icon up by one pixel; the theme subscriber in init recreates
        // the icons without this shift.
        icon.translateY = -1.0
        button.graphic = icon
    }

    /**
     * Same switching as swapTrafficGraphs, applied to the RTT chart and its switcher button.
     */
    fun swapRttGraphs() {
        ui.rttChart.isVisible = !ui.rttChart.isVisible
        val button = ui.rttGraphSwitcher
        val icon = createMaterialIcon(if (ui.rttChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
            20, if (Theming.isDarkTheme) Theming.colorIcon else Theming.colorText)
        icon.translateY = -1.0
        button.graphic = icon
    }

    /**
     * Performs no data load itself; results appear only after initResults has run. The
     * updateLanguage call at the end triggers updateCards, which is a no-op until results exist.
     */
    fun init() {
        // Map setup runs as a coroutine on the JavaFX thread, and any exception goes to the logger
        // through exceptionHandler instead of propagating.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            MapSetupAction(ui, this@PerformanceResultsOverviewController).run()
        }

        // Any change of the performance filter reloads everything from the database, unless
        // ignoreFilter is set.
        appData.filterPerformanceProperty.addListener { _, _, _ ->
            if (!ignoreFilter) {
                initResults()
            }
        }
        // Deselecting the active toggle produces a null selection. Reselecting the old toggle
        // keeps one grouping selected at all times, and the reselection fires this listener again
        // with a non-null value, which then redraws.
        ui.toggleGroup.selectedToggleProperty().addListener { _, oldValue, newValue ->
            if (newValue == null) {
                ui.toggleGroup.selectToggle(oldValue)
            } else {
                updateCards()
            }
        }
        // On theme change, the box-plot axes get the icon colour in dark themes and the text
        // colour otherwise. Both switcher icons are rebuilt to match the current visibility of
        // their line charts.
        themeSub = Theming.themeProperty.subscribeCompat { theme ->
            val plotAxisColor = if (theme.isDark()) Theming.colorIcon else Theming.colorText
            listOf(ui.trafficBoxPlot, ui.rttBoxPlot).forEach {
                it.noRedraw = true
                it.axesColor = plotAxisColor
                it.axesTickColor = plotAxisColor
                it.noRedraw = false
                it.axesTextColor = plotAxisColor
            }
            listOf(
                Pair(ui.trafficGraphSwitcher, ui.trafficChart),
                Pair(ui.rttGraphSwitcher, ui.rttChart)
            ).forEach {
                it.first.graphic = createMaterialIcon(
                    if (it.second.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
                    20, if (Theming.isDarkTheme) Theming.colorIcon else Theming.colorText
                )
            }
        }

        // A locale change reapplies every caption and, through updateLanguage, redraws the cards.
        resource.localeProperty().addListener { _, _, _ ->
            updateLanguage()
        }
        updateLanguage()
    }

    /**
     * Cancels only the theme subscription; the property listeners added in init and updateLanguage
     * are left attached.
     */
    override fun dispose() {
        themeSub?.unsubscribe()
    }

    /**
     * Sets every translated caption on the page. It then refreshes the axis labels, lays out both
     * charts and redraws through updateCards, so the new language reaches chart labels and the
     * info grids too.
     */
    private fun updateLanguage() {
        ui.apply {
            selectionCard.title.text = translate("results.overview.selection.card", resource)
            selectionTitle.text = translate("results.overview.selection.title", resource)
            toggleByMeasurements.text = translate("results.overview.selection.toggle.measurement", resource)
            toggleByTimeOfDay.text = translate("results.overview.selection.toggle.hour", resource)
            toggleByDayOfWeek.text = translate("results.overview.selection.toggle.day", resource)
            selectionNote1.text = translate("results.overview.selection.note.1", resource)
            selectionNote2.text = translate("results.overview.selection.note.2", resource)

            trafficGraphSwitcher.updateTooltip(resource, "measurement.traffic.graphSwitcher")
            trafficCard.title.text = translate("results.overview.traffic.card", resource)
            toggleSeriesDownload.text = resource.getSafeString("results.details.performance.dl")
            toggleSeriesServerUpload.text = resource.getSafeString("results.details.performance.ul")
            toggleSeriesServerUpload.updateTooltip(resource, "measurement.upload.server.note")
            // The local-upload caption is the upload caption plus the translated "local" suffix,
            // separated by a space.
            toggleSeriesUpload.text = resource.getSafeString("results.details.performance.ul") + " " +
                    resource.getSafeString("menu.results.details.upload.local")
            // A change to any of the three traffic series toggles redraws all cards, not just the
            // traffic chart. updateLanguage attaches these listeners each time it runs.
            val trafficToggleListener = ChangeListener<Boolean> { _, _, _ ->
                updateCards()
            }
            toggleSeriesDownload.selectedProperty().addListener(trafficToggleListener)
            toggleSeriesServerUpload.selectedProperty().addListener(trafficToggleListener)
            toggleSeriesUpload.selectedProperty().addListener(trafficToggleListener)

            rttGraphSwitcher.updateTooltip(resource, "measurement.traffic.graphSwitcher")
            rttCard.title.text = translate("results.overview.rtt.card", resource)
            // The protocol names are shown as they are, without translation.
            toggleSeriesTcp.text = "TCP"
            toggleSeriesIcmp.text = "ICMP"

            val rttToggleListener = ChangeListener<Boolean> { _, _, _ ->
                updateCards()
            }
            toggleSeriesTcp.selectedProperty().addListener(rttToggleListener)
            toggleSeriesIcmp.selectedProperty().addListener(rttToggleListener)

            mapCard.title.text = translate("results.overview.map.card", resource)

            infoCard.title.text = translate("results.overview.info.card", resource)

            // The labels are set before layout() so both charts are measured with their new axis
            // captions.
            updateChartLabels()
            trafficChart.layout()
            rttChart.layout()

            updateCards()
        }
    }

    /**
     * Empties the four charts and creates five fresh line series and five fresh bar series through
     * ChartUtils. Each new series is then cleared so that filling starts from zero points. The
     * synchronized blocks on the charts and series use the same locks that addToSeries takes on
     * each series.
     */
    private fun initSeries() {
        synchronized(ui.trafficChart) {
            ui.trafficChart.data?.clear()
        }
        synchronized(ui.rttChart) {
            ui.rttChart.data?.clear()
        }

        // Series names here are fixed English words; only the local-upload series gets a
        // translated suffix.
        downloadSeries = ChartUtils.createAndAddTrafficSeries(ui.trafficChart, "Download", true)
        uploadServerSeries = ChartUtils.createAndAddTrafficSeries(ui.trafficChart, "Upload", true)
        uploadSeries = ChartUtils.createAndAddTrafficSeries(ui.trafficChart,
            "Upload ${resource.getSafeString("menu.results.details.upload.local")}", true)

        rttTcpSeries = ChartUtils.createAndAddTrafficSeries(ui.rttChart, "TCP", true)
        rttIcmpSeries = ChartUtils.createAndAddTrafficSeries(ui.rttChart, "ICMP", true)

        downloadSeries?.let { synchronized(it) { it.data.clear() } }
        uploadServerSeries?.let { synchronized(it) { it.data.clear() } }
        uploadSeries?.let { synchronized(it) { it.data.clear() } }
        rttTcpSeries?.let { synchronized(it) { it.data.clear() } }
        rttIcmpSeries?.let { synchronized(it) { it.data.clear() } }

        synchronized(ui.trafficBarChart) {
            ui.trafficBarChart.data?.clear()
        }
        synchronized(ui.rttBarChart) {
            ui.rttBarChart.data?.clear()
        }

        downloadBarSeries = ChartUtils.createAndAddRangeSeries(ui.trafficBarChart, "Download", true)
        uploadServerBarSeries = ChartUtils.createAndAddRangeSeries(ui.trafficBarChart, "Upload", true)
        uploadBarSeries = ChartUtils.createAndAddRangeSeries(ui.trafficBarChart,
            "Upload ${resource.getSafeString("menu.results.details.upload.local")}", true)

        rttTcpBarSeries = ChartUtils.createAndAddRangeSeries(ui.rttBarChart, "TCP", true)
        rttIcmpBarSeries = ChartUtils.createAndAddRangeSeries(ui.rttBarChart, "ICMP", true)

        downloadBarSeries?.let { synchronized(it) { it.data.clear() } }
        uploadServerBarSeries?.let { synchronized(it) { it.data.clear() } }
        uploadBarSeries?.let { synchronized(it) { it.data.clear() } }
        rttTcpBarSeries?.let { synchronized(it) { it.data.clear() } }
        rttIcmpBarSeries?.let { synchronized(it) { it.data.clear() } }
    }

    /**
     * Starts a reload unless one is already running. The whole body runs as a coroutine on the
     * JavaFX dispatcher, so updateCards at the end touches the UI on the FX thread.
     */
    fun initResults() {
        if (fetching) return

        fetching = true

        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            // ResultsUpdateAction is launched as a child on Dispatchers.Default and is not
            // awaited. The database read below therefore proceeds without waiting for it.
            launch(Dispatchers.Default) {
                ResultsUpdateAction(this@PerformanceResultsOverviewController).run()
            }

            // A failed read is logged and results set to null. The next step turns that null into
            // an empty list, so the page shows empty charts rather than stale data.
            try { results = dbService.getResults() }
            catch (e: Exception) {
                logger.error("Failed to load all results from the database: ${e.message}", e)
                results = null
            }

            // Sorts ascending by testTimestamp, then testSeriesId, then testTestId. For example,
            // two results with the same timestamp from series 3, tests 2 and 1, end up as 3.1
            // before 3.2. fillInfoTableGrid depends on this order to take the first and last
            // entries as the date range.
            results = results?.sortedWith(object : Comparator<PerformanceDetails> {
                override fun compare(o1: PerformanceDetails, o2: PerformanceDetails): Int {
                    var compare = o1.getLong("testTimestamp").compareTo(o2.getLong("testTimestamp"))
                    if (compare != 0)
                        return compare
                    compare = o1.getLong("testSeriesId").compareTo(o2.getLong("testSeriesId"))
                    if (compare != 0)
                        return compare
                    compare = o1.getLong("testTestId").compareTo(o2.getLong("testTestId"))
                    if (compare != 0)
                        return compare
                    return 0
                }
            }) ?: listOf()

            // Runs after results is replaced, so every card is redrawn from the new data.
            updateCards()

            // Cleared only once this path has completed, so initResults calls made during the load
            // are dropped, not queued.
            fetching = false
        }
    }

    /**
     * Sets the captions on the line charts and copies them to the bar charts, so both views of a
     * card always agree. Per-measurement labels such as "12.3" are rotated 90 degrees; hour and
     * weekday labels stay horizontal.
     */
    private fun updateChartLabels() {
        ui.trafficChart.xAxis.label = trafficXAxisLabel
        ui.trafficChart.xAxis.tickLabelRotation = if (ui.toggleGroup.selectedToggle == ui.toggleByMeasurements) 90.0 else 0.0
        ui.trafficChart.yAxis.label = trafficYAxisLabel
        ui.trafficBarChart.xAxis.label = ui.trafficChart.xAxis.label
        ui.trafficBarChart.xAxis.tickLabelRotation = ui.trafficChart.xAxis.tickLabelRotation
        ui.trafficBarChart.yAxis.label = ui.trafficChart.yAxis.label

        ui.rttChart.xAxis.label = rttXAxisLabel
        ui.rttChart.xAxis.tickLabelRotation = if (ui.toggleGroup.selectedToggle == ui.toggleByMeasurements) 90.0 else 0.0
        ui.rttChart.yAxis.label = rttYAxisLabel
        ui.rttBarChart.xAxis.label = ui.rttChart.xAxis.label
        ui.rttBarChart.xAxis.tickLabelRotation = ui.rttChart.xAxis.tickLabelRotation
        ui.rttBarChart.yAxis.label = ui.rttChart.yAxis.label
    }

    /**
     * Full redraw from the shared results. It returns immediately before the first load, and
     * otherwise always rebuilds the series first, so no points from a previous grouping or toggle
     * state remain.
     */
    private fun updateCards() {
        val results = results ?: return
        initSeries()
        updateChartLabels()

        // When the selected toggle is none of the three known ones, the charts are left with the
        // empty series that initSeries just created.
        when (ui.toggleGroup.selectedToggle) {
            ui.toggleByMeasurements -> fillByMeasurement(results)
            ui.toggleByTimeOfDay -> fillByTimeOfDay(results)
            ui.toggleByDayOfWeek -> fillByDayOfWeek(results)
            else -> {}
        }

        // Markers are only placed after the map reports its setup as done; the info grid is filled
        // in every case.
        if (this.mapInitDone) {
            fillMarkers(results)
        }
        fillInfoTableGrid(results)
    }

    /**
     * Adds one point per result, labelled "seriesId.testId" (series 12, test 3 gives "12.3").
     * While adding points it collects the same values for the box plots.
     */
    private fun fillByMeasurement(results: List<PerformanceDetails>) {
        val trafficValuesDl = mutableListOf<Long>()
        val trafficValuesUlServer = mutableListOf<Long>()
        val trafficValuesUl = mutableListOf<Long>()
        val rttValuesTcp = mutableListOf<Long>()
        val rttValuesIcmp = mutableListOf<Long>()
        for (performanceDetails in results) {
            val sid = performanceDetails.getLong("testSeriesId")
            val tid = performanceDetails.getLong("testTestId")
            val label = "$sid.$tid"

            val dl = performanceDetails.getLong("downloadAverage")
            val ulServer = performanceDetails.getLong("uploadServerAverage")
            val ul = performanceDetails.getLong("uploadAverage")
            // Prefers the nanosecond field converted to milliseconds: 2500000 ns becomes 2.5 ms.
            // Without that field, rttAverage is used unchanged as a millisecond value. ICMP below
            // follows the same rule, with a Double fallback.
            val rttTcp: Double = performanceDetails.getNullableLong("rttAverage.nano")
                ?.let { it / 1000000.0 }
                ?: performanceDetails.getLong("rttAverage").toDouble()
            val rttIcmp: Double = performanceDetails.getNullableLong("icmpAverage.nano")
                ?.let { it / 1000000.0 }
                ?: performanceDetails.getDouble("icmpAverage")

            // Each point's node gets this handler, so clicking a point opens the detail dialog for
            // that exact measurement.
            val onClick = { showDialog(dialog, performanceDetails) }
            // A traffic point needs its series toggle on and a non-null results string for that
            // direction. RTT points below need only their toggle.
            if (ui.toggleSeriesDownload.isSelected && performanceDetails.getString("downloadResults") != null) {
                addToSeries(dl, label, downloadSeries, false, Theming.colorItr, onClick = onClick)
                trafficValuesDl.add(dl)
            }
            if (ui.toggleSeriesServerUpload.isSelected && performanceDetails.getString("uploadServerResults") != null) {
                addToSeries(ulServer, label, uploadServerSeries, false, Theming.colorPerformance, onClick = onClick)
                trafficValuesUlServer.add(ulServer)
            }
            if (ui.toggleSeriesUpload.isSelected && performanceDetails.getString("uploadResults") != null) {
                addToSeries(ul, label, uploadSeries, false, Theming.colorSpeed, onClick = onClick)
                trafficValuesUl.add(ul)
            }
            if (ui.toggleSeriesTcp.isSelected) {
                addToSeries(rttTcp, label, rttTcpSeries, true, Theming.colorSoftware, onClick = onClick)
                // The box-plot value is truncated toward zero, so 2.9 ms counts as 2 here while
                // the line chart still shows 2.9.
                rttValuesTcp.add(rttTcp.toLong())
            }
            if (ui.toggleSeriesIcmp.isSelected) {
                addToSeries(rttIcmp, label, rttIcmpSeries, true, Theming.colorSecurity, onClick = onClick)
                rttValuesIcmp.add(rttIcmp.toLong())
            }
        }

        buildTrafficBoxPlots(trafficValuesDl, trafficValuesUlServer, trafficValuesUl)
        buildRttBoxPlots(rttValuesTcp, rttValuesIcmp)

        // Both stacks are shown in per-measurement mode; fillByRange hides them again for the hour
        // and weekday views.
        ui.trafficStack.isVisible = true
        ui.rttStack.isVisible = true

        // The non-null assertions rely on updateCards having called initSeries just before this
        // method.
        ChartUtils.colorTrafficSeries(ui.trafficChart, downloadSeries!!, Theming.colorItr)
        ChartUtils.colorTrafficSeries(ui.trafficChart, uploadServerSeries!!, Theming.colorPerformance)
        ChartUtils.colorTrafficSeries(ui.trafficChart, uploadSeries!!, Theming.colorSpeed)

        ChartUtils.colorTrafficSeries(ui.rttChart, rttTcpSeries!!, Theming.colorSoftware)
        ChartUtils.colorTrafficSeries(ui.rttChart, rttIcmpSeries!!, Theming.colorSecurity)
    }

    /**
     * Builds the download, server-upload and local-upload box plots, each with its theme colour at
     * 90 % opacity plus a dark variant. It also computes one shared value range over all non-empty
     * lists. For example, download [10, 30], server upload [] and local upload [5] give min 5 and
     * max 30. With all lists empty, both bounds fall back to 0.0.
     */
    private fun buildTrafficBoxPlots(trafficValuesDl: List<Long>, trafficValuesUlServer: List<Long>, trafficValuesUl: List<Long>) {
        var minValue: Double? = null
        var maxValue: Double? = null
        val download = BoxPlotData(
            trafficValuesDl.map { it.toDouble() },
            Theming.colorItr.deriveColor(0.0, 1.0, 1.0, 0.9),
            Theming.colorItrDark,
            "Download"
        )
        // The first non-empty list seeds the bounds; min against Double.MAX_VALUE simply takes the
        // list's minimum. The later lists compare against the value so far, or against the same
        // seeds when earlier lists were empty.
        download.values.minOrNull()?.let { minValue = min(Double.MAX_VALUE, it) }
        download.values.maxOrNull()?.let { maxValue = max(0.0, it) }
        val upload = BoxPlotData(
            trafficValuesUlServer.map { it.toDouble() },
            Theming.colorPerformance.deriveColor(0.0, 1.0, 1.0, 0.9),
            Theming.colorPerformanceDark,
            "Upload"
        )
        upload.values.minOrNull()?.let { minValue = min(minValue ?: Double.MAX_VALUE, it) }
        upload.values.maxOrNull()?.let { maxValue = max(maxValue ?: 0.0, it) }
        val uploadLocal = BoxPlotData(
            trafficValuesUl.map { it.toDouble() },
            Theming.colorSpeed.deriveColor(0.0, 1.0, 1.0, 0.9),
            Theming.colorSpeedDark,
            "Upload ${translate("menu.results.details.upload.local", resource)}"
        )
        uploadLocal.values.minOrNull()?.let { minValue = min(minValue ?: Double.MAX_VALUE, it) }
        uploadLocal.values.maxOrNull()?.let { maxValue = max(maxValue ?: 0.0, it) }

        val boxPlotData = listOf(download, upload, uploadLocal)
        ui.trafficBoxPlot.apply {
            // noRedraw is held true while both bounds change and released before the data is
            // assigned, so the new data meets both new bounds together.
            noRedraw = true
            this.minValue = minValue ?: 0.0
            this.maxValue = maxValue ?: 0.0
            noRedraw = false
            data = boxPlotData
        }
    }

    /**
     * Same range computation and assignment as buildTrafficBoxPlots, for the TCP and ICMP
     * round-trip times only.
     */
    private fun buildRttBoxPlots(rttValuesTcp: List<Long>, rttValuesIcmp: List<Long>) {
        var minValue: Double? = null
        var maxValue: Double? = null
        val tcp = BoxPlotData(
            rttValuesTcp.map { it.toDouble() },
            Theming.colorSoftware.deriveColor(0.0, 1.0, 1.0, 0.9),
            Theming.colorSoftwareDark,
            "TCP"
        )
        tcp.values.minOrNull()?.let { minValue = min(Double.MAX_VALUE, it) }
        tcp.values.maxOrNull()?.let { maxValue = max(0.0, it) }
        val icmp = BoxPlotData(
            rttValuesIcmp.map { it.toDouble() },
            Theming.colorSecurity.deriveColor(0.0, 1.0, 1.0, 0.9),
            Theming.colorSecurityDark,
            "ICMP"
        )
        icmp.values.minOrNull()?.let { minValue = min(minValue ?: Double.MAX_VALUE, it) }
        icmp.values.maxOrNull()?.let { maxValue = max(maxValue ?: 0.0, it) }

        val boxPlotData = listOf(tcp, icmp)
        ui.rttBoxPlot.apply {
            noRedraw = true
            this.minValue = minValue ?: 0.0
            this.maxValue = maxValue ?: 0.0
            noRedraw = false
            data = boxPlotData
        }
    }

    /**
     * One bucket per hour 0 to 23, labelled with the plain number.
     */
    private fun fillByTimeOfDay(results: List<PerformanceDetails>) {
        fillByRange(results, ChronoField.HOUR_OF_DAY, 0, 23)
    }

    /**
     * ChronoField.DAY_OF_WEEK runs from 1 for Monday to 7 for Sunday. Each bucket label is
     * translated via keys ending in .1 to .7.
     */
    private fun fillByDayOfWeek(results: List<PerformanceDetails>) {
        fillByRange(results, ChronoField.DAY_OF_WEEK, 1, 7) { translate("measurement.traffic.chart.day.$it", resource) }
    }

    /**
     * Integer mean, truncated: [3, 4] averages to 3.5 and returns 3. A null or empty list returns
     * 0, which is how empty time buckets become zero-height bars.
     */
    private fun avg(values: List<Long>?): Long {
        if (values != null && values.isNotEmpty()) {
            return values.average().toLong()
        }
        return 0
    }

    /**
     * Unrounded mean; a null or empty list gives 0.0.
     */
    private fun avgDouble(values: List<Double>?): Double {
        if (values != null && values.isNotEmpty()) {
            return values.average()
        }
        return 0.0
    }

    /**
     * Adds a single labelled point to a series under the series lock, and quietly does nothing
     * when the series is null.
     */
    private fun addToSeries(number: Number, label: String, series: Series<String, Number>?, ms: Boolean,
                            color: Color = Theming.colorSpeed, barChart: Boolean = false, onClick: (() -> Unit)? = null) {

        if (series == null) return

        synchronized(series) {

            val data = Data<String, Number>(label, number)

            // The hover node only appears on line charts for values whose whole part is above
            // zero. A 0.4 ms RTT truncates to 0 and gets no node. RTT values are shown as "%.1f
            // ms", traffic values through SpeedFormatter.
            if (number.toLong() > 0 && !barChart) {
                data.node = HoveredThresholdNode(
                    "$label: ${if (ms) String.format("%.1f ms", number.toDouble()) else SpeedFormatter.formatSpeed(number.toLong(), 3, true)}",
                    color, null, false, false, onClick
                )
            }

            // Skips the point when the series has no data list, already contains an equal Data, or
            // already has a point with the same label and value. Two measurements sharing label
            // "5.2" and value therefore yield one point.
            if (series.data?.contains(data) != false || series.data.any { (it.xValue == label) && (it.yValue == number) }) {
                return@synchronized
            }
            // The failure is captured, so the chart keeps its other points. It is then logged and
            // sent as a crash report carrying the series name, label, value and chart kind.
            var e: Throwable? = null
            try {
                series.data.add(data)
            } catch (t: Throwable) {
                e = t
            }

            e?.let {
                val seriesName = series.name ?: "Unknown"

                logger.warn("Couldn't add data to a series: ${it.message} -> Series: $seriesName, Label: $label, Data: $number, BarChart: $barChart")
                // The report's message keeps only the text before the first ": parent". A message
                // "X: parent Y" is reported as "X".
                analytics.sendCrashReport(it, false, "Couldn't add data to a series: ${it.message?.split(": parent")?.get(0)}",
                    arrayOf("Series: $seriesName, Label: $label, Data: $number, BarChart: $barChart"))
            }
        }

    }

    /**
     * Opens the detail view of a measurement in the overlay dialog. The view's "close" handler
     * marks the dialog result true, closes it and removes itself, so a reopened view does not
     * inherit a stale handler. Series and test ids are attached to the analytics event before it
     * is sent. The dialog may grow without a size limit.
     */
    private fun showDialog(dialog: OverlayDialog, performanceDetails: PerformanceDetails) {
        val eventHandle = AnalyticsService.PAGE_RESULTS_PERFORMANCE_DETAILS as AnalyticsService.Handle
        val details = PerformanceResultDetails(true)
        details.addHandler("close") {
            dialog.result = true
            dialog.close()
            details.removeHandler("close")
        }
        eventHandle.addData {
            put("series", performanceDetails.getLong("testSeriesId"))
            put("measurement", performanceDetails.getLong("testTestId"))
        }
        details.initAndBuild(null, performanceDetails)
        val pane = details.build(performanceDetails)
        eventHandle.send()
        dialog.show<Any>(
            FXSize(max = Double.MAX_VALUE),
            FXSize(max = Double.MAX_VALUE),
            content = { pane }

        )
    }

    /**
     * Groups results into inclusive buckets rangeFrom..rangeTo by one field of their timestamp and
     * adds one averaged bar per bucket and series. op turns a bucket number into its axis label.
     */
    private fun fillByRange(results: List<PerformanceDetails>,
                            chronoField: ChronoField,
                            rangeFrom: Int,
                            rangeTo: Int,
                            op: (Int) -> String = { "$it" }) {

        val dlDataPoints = mutableMapOf<Int, MutableList<Long>>()
        val ulServerDataPoints = mutableMapOf<Int, MutableList<Long>>()
        val ulDataPoints = mutableMapOf<Int, MutableList<Long>>()
        val rrtTcpDataPoints = mutableMapOf<Int, MutableList<Double>>()
        val rrtIcmpDataPoints = mutableMapOf<Int, MutableList<Double>>()

        // Every bucket is created up front, so buckets with no results still get a bar of value 0
        // and the axis shows the full range.
        for (i in rangeFrom..rangeTo) {
            dlDataPoints[i] = mutableListOf()
            ulServerDataPoints[i] = mutableListOf()
            ulDataPoints[i] = mutableListOf()
            rrtTcpDataPoints[i] = mutableListOf()
            rrtIcmpDataPoints[i] = mutableListOf()
        }

        for (performanceDetails in results) {
            val error = performanceDetails.getLong("errorDuringTest") == 1L

            // A timestamp of 0 counts as missing, and such a result is left out of every bucket.
            val time = performanceDetails.getLong("testTimestamp")
                .let { if (it == 0L) null else it.toLocalDateTime() } ?: continue
            val dl = performanceDetails.getLong("downloadAverage")
            val ulServer = performanceDetails.getLong("uploadServerAverage")
            val ul = performanceDetails.getLong("uploadAverage")
            val rttTcp: Double = performanceDetails.getNullableLong("rttAverage.nano")
                ?.let { it / 1000000.0 }
                ?: performanceDetails.getLong("rttAverage").toDouble()
            val rttIcmp: Double = performanceDetails.getNullableLong("icmpAverage.nano")
                ?.let { it / 1000000.0 }
                ?: performanceDetails.getDouble("icmpAverage")
            // Values outside the prepared buckets hit a missing map entry, and the ?. below drops
            // them.
            val timeValue = time[chronoField]

            // A value is dropped only when it is zero on a measurement flagged as erroneous. An
            // erroneous test with download 0 is skipped, one with download 12 is kept, and a
            // normal test with download 0 is kept. For example, downloads 100 and 200 at 14:05 and
            // 14:40 give bucket 14 an average of 150.
            if (dl != 0L || !error) {
                dlDataPoints[timeValue]?.add(dl)
            }
            if (ulServer != 0L || !error) {
                ulServerDataPoints[timeValue]?.add(ulServer)
            }
            if (ul != 0L || !error) {
                ulDataPoints[timeValue]?.add(ul)
            }
            if (rttTcp != 0.0 || !error) {
                rrtTcpDataPoints[timeValue]?.add(rttTcp)
            }
            if (rttIcmp != 0.0 || !error) {
                rrtIcmpDataPoints[timeValue]?.add(rttIcmp)
            }
        }

        val dl = ui.toggleSeriesDownload.isSelected
        val ulServer = ui.toggleSeriesServerUpload.isSelected
        val ul = ui.toggleSeriesUpload.isSelected
        val tcp = ui.toggleSeriesTcp.isSelected
        val icmp = ui.toggleSeriesIcmp.isSelected

        // The bar series are filled bucket by bucket, so every series receives its labels in range
        // order.
        for (i in rangeFrom..rangeTo) {
            if (dl) {
                addToSeries(avg(dlDataPoints[i]), op(i), downloadBarSeries, false, barChart = true)
            }
            if (ul) {
                addToSeries(avg(ulDataPoints[i]), op(i), uploadBarSeries, false, barChart = true)
            }
            if (ulServer) {
                addToSeries(avg(ulServerDataPoints[i]), op(i), uploadServerBarSeries, false, barChart = true)
            }
            if (tcp) {
                addToSeries(avgDouble(rrtTcpDataPoints[i]), op(i), rttTcpBarSeries, true, barChart = true)
            }
            if (icmp) {
                addToSeries(avgDouble(rrtIcmpDataPoints[i]), op(i), rttIcmpBarSeries, true, barChart = true)
            }
        }

        // Tooltips are attached after filling; data points whose node is still null are skipped by
        // the ?. call.
        downloadBarSeries?.data?.forEach { addTooltip(it, false) }
        uploadServerBarSeries?.data?.forEach { addTooltip(it, false) }
        uploadBarSeries?.data?.forEach { addTooltip(it, false) }
        rttTcpBarSeries?.data?.forEach { addTooltip(it, true) }
        rttIcmpBarSeries?.data?.forEach { addTooltip(it, true) }

        // The stacks are hidden in range mode, the opposite of fillByMeasurement.
        ui.trafficStack.isVisible = false
        ui.rttStack.isVisible = false

        ChartUtils.colorRangeSeries(ui.trafficBarChart, downloadBarSeries!!, Theming.colorItr)
        ChartUtils.colorRangeSeries(ui.trafficBarChart, uploadServerBarSeries!!, Theming.colorPerformance)
        ChartUtils.colorRangeSeries(ui.trafficBarChart, uploadBarSeries!!, Theming.colorSpeed)

        ChartUtils.colorRangeSeries(ui.rttBarChart, rttTcpBarSeries!!, Theming.colorSoftware)
        ChartUtils.colorRangeSeries(ui.rttBarChart, rttIcmpBarSeries!!, Theming.colorSecurity)
    }

    /**
     * RTT values read as "12.3 ms"; traffic values go through SpeedFormatter with its defaults.
     */
    private fun addTooltip(data: Data<String, Number>, ms: Boolean) {
        data.node?.installTooltip(if (ms) "${String.format("%.1f", data.yValue.toDouble())} ms" else SpeedFormatter.formatSpeed(data.yValue.toLong()))
    }

    /**
     * Builds one map marker per result that has a usable location, then replaces every marker on
     * the map. Double-click opens the detail dialog; single-click opens an info window filled from
     * INFO_WINDOW_HTML.
     */
    internal fun fillMarkers(results: List<PerformanceDetails>) {
        val markers = mutableMapOf<Marker, PerformanceDetails>()
        val caughtExceptions = mutableSetOf<String?>()
        for (details in results) {
            val label = "${details.getLong("testSeriesId")}.${details.getLong("testTestId")}"
            // geoLocation must be non-empty and split into exactly three comma-separated parts, of
            // which only the first two are read. "47.3,8.5,400" gives latitude 47.3 and longitude
            // 8.5, while "47.3,8.5" is skipped. An unparsable coordinate makes the continue below
            // skip the result.
            val geoSplit = details.getString("geoLocation")?.let {
                if (it.isNotEmpty()) it.split(",") else null
            }
            if (geoSplit == null || geoSplit.size != 3) continue
            val lat: Double? = geoSplit[0].toDoubleOrNull()
            val long: Double? = geoSplit[1].toDoubleOrNull()

            // Ensure that all functions and properties requiring the initialized map object do not work with non-initialised maps.
            if (mapView != null) {
                try {
                    val latLong = LatLong(lat ?: continue, long ?: continue)
                    val options: MarkerOptions = MarkerOptions().title(label).position(latLong)
                    val marker = Marker(options)
                    markers[marker] = details
                } catch (e: Exception) {
                    // Exceptions are collected by message so each distinct problem is logged once,
                    // in one combined line after the loop.
                    if (!caughtExceptions.contains(e.message)) {
                        caughtExceptions.add(e.message ?: e::class.qualifiedName ?: "")
                    }
                }
            }
        }
        if (caughtExceptions.isNotEmpty()) {
            logger.error("Caught at least one exception while loading the markers: ${caughtExceptions.joinToString(", ")}")
        }

        try {
            // The old markers are cleared first, so a redraw never stacks markers from earlier
            // results.
            map?.clearMarkers()
            map?.addMarkers(markers.keys)
            for (marker in markers.keys) {
                val details = markers[marker]
                // Declared inside the loop, so each marker remembers only its own info window. A
                // click closes that window but not windows opened from other markers.
                var openInfoWindow: InfoWindow? = null
                map?.addUIEventHandler(marker, UIEventType.dblclick) {
                    details?.also {
                        showDialog(dialog, details)
                    }
                }
                map?.addUIEventHandler(marker, UIEventType.click) {
                    try {
                        openInfoWindow?.close()
                        val options = InfoWindowOptions()
                        // The timestamp is used as epoch milliseconds through java.util.Date, and
                        // formatted with the pattern from the resource key. "-" is shown when
                        // there are no details.
                        val date = details?.getLong("testTimestamp")?.let { Date(it) }
                        val df = SimpleDateFormat(resource.getSafeString("root.table.column.date.format"))
                        val format = date?.let { df.format(it) } ?: "-"
                        // Traffic averages are divided by 1000000.0, so 95000000 becomes "95.0
                        // MBit/s". The upload row uses uploadAverage, not the server-side upload,
                        // and RTT follows the same nanosecond-first rule as the charts.
                        val infoContent = String.format(INFO_WINDOW_HTML, marker.title,
                            resource.getSafeString("root.table.column.date"), format,
                            resource.getSafeString("results.details.performance.dl"), (details?.getLong("downloadAverage") ?: 0) / 1000000.0,
                            resource.getSafeString("results.details.performance.ul"), (details?.getLong("uploadAverage") ?: 0) / 1000000.0,
                            resource.getSafeString("results.details.performance.rtt"), resource.getSafeString("results.details.performance.rtt.avg"),
                            "TCP", details?.getNullableLong("rttAverage.nano")?.let { it / 1000000.0 } ?: details?.getLong("rttAverage")?.toDouble() ?: 0.0,
                            "ICMP", details?.getNullableLong("icmpAverage.nano")?.let { it / 1000000.0 } ?: details?.getDouble("icmpAverage") ?: 0.0
                        )
                        options.content(infoContent)
                        openInfoWindow = InfoWindow(options)
                        openInfoWindow?.open(map, marker)
                    }catch (e: Exception) {
                        logger.warn(e)
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    /**
     * Fills the general grid and the measurement grid. Each cell is assumed to be a Pane whose
     * first child is the Label to write; any other node leaves label null, and its writes are
     * skipped.
     */
    private fun fillInfoTableGrid(results: List<PerformanceDetails>) {
        for (node in ui.infoGeneral.children) {
            val column = GridPane.getColumnIndex(node)
            val row = GridPane.getRowIndex(node)
            val label = (node as? Pane)?.children?.get(0) as? Label
            if (column == 1) {
                when(row) {
                    0 -> {
                        // Both counts run on Dispatchers.Default, and the label is written back on
                        // the JavaFX thread. When the filter limit is set and lower than the
                        // filtered count, the limit is shown. For example, count 500, limit 100
                        // and 800 in total give "100 / 800"; with no limit and 800 of 800, it
                        // shows "800".
                        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                            val count = withContext(Dispatchers.Default) {
                                FilteredResultsCount(this@PerformanceResultsOverviewController).run()
                            }
                            val limit = appData.filterPerformance.limit?.let {
                                if ((count ?: 0) > it) it.toLong()
                                else count
                            } ?: count
                            val all = withContext(Dispatchers.Default) {
                                AllResultsCount(this@PerformanceResultsOverviewController).run()
                            }
                            label?.text = if (limit == all) "$limit" else "$limit / $all"
                        }
                    }
                    1 -> {
                        val format = SimpleDateFormat(resource.getSafeString("root.table.column.date.format"))
                        // Because results are sorted by timestamp, the first and last entries are
                        // the earliest and latest measurement. An empty list leaves the cell
                        // empty.
                        val min = results.firstOrNull()?.getLong("testTimestamp")
                        val max = results.lastOrNull()?.getLong("testTimestamp")
                        label?.text = if (min != null && max != null) {
                            "${format.format(Date(min))} – ${format.format(Date(max))}"
                        } else ""
                    }
                    2 -> {
                        // mutableSetOf keeps insertion order, so server names are listed once
                        // each, in the order they first appear.
                        val values = mutableSetOf<String>()
                        for (details in results) {
                            details.getString("testServerName")?.let { values.add(it) }
                        }
                        label?.text = values.joinToString(", ")
                    }
                }
            } else if (column == 0) {
                // Column 0 holds captions looked up by grid position, such as
                // "results.overview.info.grid.general.0.2".
                label?.text = translate("results.overview.info.grid.general.${column}.$row", resource)
            }
        }

        // Minimum, maximum and average for download, local upload, TCP and ICMP, using the same
        // drop rule as fillByRange: zero values from erroneous measurements are ignored. Minimums
        // start at the type's maximum and maximums at zero.
        var dlMin = Long.MAX_VALUE
        var dlMax = 0L
        val dlAvg = mutableListOf<Long>()
        var ulMin = Long.MAX_VALUE
        var ulMax = 0L
        val ulAvg = mutableListOf<Long>()
        var rttTcpMin = Double.MAX_VALUE
        var rttTcpMax = 0.0
        val rttTcpAvg = mutableListOf<Double>()
        var rttIcmpMin = Double.MAX_VALUE
        var rttIcmpMax = 0.0
        val rttIcmpAvg = mutableListOf<Double>()
        for (details in results) {
            val error = details.getLong("errorDuringTest") == 1L
            val label = "${details.getLong("testSeriesId")}.${details.getLong("testTestId")}"
            val dl = details.getLong("downloadAverage")
            if (dl != 0L || !error) {
                if (dl < dlMin) dlMin = dl
                if (dl > dlMax) dlMax = dl
                dlAvg.add(dl)
            } else {
                logger.trace("Ignoring 0 DL value on erroneous measurement $label.")
            }
            val ul = details.getLong("uploadAverage")
            if (ul != 0L || !error) {
                if (ul < ulMin) ulMin = ul
                if (ul > ulMax) ulMax = ul
                ulAvg.add(ul)
            } else {
                logger.trace("Ignoring 0 UL value on erroneous measurement $label.")
            }
            val rttTcp: Double = details.getNullableLong("rttAverage.nano")
                ?.let { it / 1000000.0 }
                ?: details.getLong("rttAverage").toDouble()
            if (rttTcp != 0.0 || !error) {
                if (rttTcp < rttTcpMin) rttTcpMin = rttTcp
                if (rttTcp > rttTcpMax) rttTcpMax = rttTcp
                rttTcpAvg.add(rttTcp)
            } else {
                logger.trace("Ignoring 0 RTT TCP value on erroneous measurement $label.")
            }
            val rttIcmp: Double = details.getNullableLong("icmpAverage.nano")
                ?.let { it / 1000000.0 }
                ?: details.getDouble("icmpAverage")
            if (rttIcmp != 0.0 || !error) {
                if (rttIcmp < rttIcmpMin) rttIcmpMin = rttIcmp
                if (rttIcmp > rttIcmpMax) rttIcmpMax = rttIcmp
                rttIcmpAvg.add(rttIcmp)
            } else {
                logger.trace("Ignoring 0 RTT ICMP value on erroneous measurement $label.")
            }
        }

        // Fall back to max value if min wasn't set because all values were 0 on an erroneous measurement
        if (dlMax < dlMin) dlMin = dlMax
        // This also covers an empty or fully ignored list: the minimum is still at its start value
        // above the maximum of 0, so both end up 0.
        if (ulMax < ulMin) ulMin = ulMax
        if (rttTcpMax < rttTcpMin) rttTcpMin = rttTcpMax
        if (rttIcmpMax < rttIcmpMin) rttIcmpMin = rttIcmpMax

        // Row 0 and column 0 get translated headers keyed by position, for example
        // "...measurement.2.0". Rows 1 to 4 hold download, upload, TCP and ICMP, and columns 1 to
        // 3 hold minimum, average and maximum.
        for (node in ui.infoMeasurement.children) {
            val column = GridPane.getColumnIndex(node)
            val row = GridPane.getRowIndex(node)
            val label = (node as? Pane)?.children?.get(0) as? Label
            if (column == 0 || row == 0) {
                label?.text = translate("results.overview.info.grid.measurement.${column}.$row", resource)
            }
            when (row) {
                1 -> when (column) {
                    1 -> label?.text = "${ formatSpeed(dlMin) }"
                    2 -> label?.text =  "${ formatSpeed(avg(dlAvg)) }"
                    3 -> label?.text = "${ formatSpeed(dlMax) }"
                }
                2 -> when (column) {
                    1 -> label?.text = "${ formatSpeed(ulMin) }"
                    2 -> label?.text = "${ formatSpeed(avg(ulAvg)) }"
                    3 -> label?.text = "${ formatSpeed(ulMax) }"
                }
                3 -> when (column) {
                    1 -> label?.text = formatRtt(rttTcpMin)
                    2 -> label?.text =  formatRtt(avgDouble(rttTcpAvg))
                    3 -> label?.text = formatRtt(rttTcpMax)
                }
                4 -> when (column) {
                    1 -> label?.text = formatRtt(rttIcmpMin)
                    2 -> label?.text = formatRtt(avgDouble(rttIcmpAvg))
                    3 -> label?.text = formatRtt(rttIcmpMax)
                }
            }
        }
    }

    /**
     * Scales by one million and keeps one decimal, the same scale as the MBit/s values in the info
     * window: 95400000 gives "95.4". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    private fun formatSpeed(speed: Long): String {
        return "${String.format("%.1f", speed / 1000000.0)}"
    }

    /**
     * One decimal and no unit, formatted with the default locale like formatSpeed.
     */
    private fun formatRtt(rtt: Double): String {
        return "${String.format("%.1f", rtt)}"
    }

    /**
     * Suspends while the database updates series and connection data. The filter listener in init
     * ignores changes during that time and reloads nothing.
     */
    internal suspend fun updateSeriesAndConnectionData() {
        ignoreFilter = true
        dbService.updateSeriesAndConnectionData()
        ignoreFilter = false
    }
}
