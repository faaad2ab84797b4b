/*
 * Draws the Wi-Fi networks of a NetworkInformation snapshot as a JavaFX line chart with one
 * trapezoid per access point, placed by channel number and raised to its signal value. init
 * prepares the fixed y axis and keeps both axis labels in step with the locale held by the
 * injected Resource. Each update passes a ChannelBounds and the snapshot to createChartSeries.
 * That method resets the x axis to the bounds, filters and converts the access points into series,
 * hands them to the chart and then styles the resulting nodes.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.defaultSimpleCSSBackgroundRadius
import ch.dorlavo.uxtest.model.NetworkInformation

import java.util.Locale

import javafx.collections.FXCollections
import javafx.scene.chart.XYChart
import javafx.util.StringConverter

import kotlin.math.roundToInt

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class WifiChartController (
    ui: WifiChart
) : UIController<WifiChart>(ui), KoinComponent {

    /**
     * Injected through Koin; supplies localized axis and "connected" texts and the locale property
     * that init listens to.
     */
    private val resource: Resource by inject()

    /**
     * Every call rebuilds all series from scratch, so the chart shows only the latest snapshot.
     */
    internal fun update(bounds: ChannelBounds, networkInfo: NetworkInformation) {
        createChartSeries(bounds, networkInfo)
    }

    /**
     * The y axis spans 0 to 110, but the formatter below labels only 0 to 100. The extra room
     * above 100 stays unlabelled. Each call adds one more locale listener. The immediate
     * updateLanguage call sets the labels before any locale change.
     */
    fun init() {
        // Initialize axis
        ui.yAxis.tickLabelFormatter = object : StringConverter<Number>() {
            override fun toString(v: Number): String {
                // For example, 55.0 gives "55", while 110 or -10 gives an empty label.
                return if (v.toInt() >= 0 && v.toInt() <= 100) v.toDouble().roundToInt().toString() else ""
            }
            override fun fromString(string: String): Number? {
                // The axis only formats values and never parses them back.
                return null
            }
        }
        ui.yAxis.lowerBound = 0.0
        ui.yAxis.upperBound = 110.0

        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }

    override fun dispose() {
    }

    private fun updateLanguage() {
        ui.apply {
            xAxis.label = resource.getSafeString("dialog.measurement.wlan.info.label.xaxis")
            yAxis.label = resource.getSafeString("dialog.measurement.wlan.info.label.yaxis")
        }
    }

    private fun createChartSeries(bounds: ChannelBounds, netInfo: NetworkInformation) { // Process data
        // The formatter and range are replaced on every update, so the x axis follows whichever
        // bounds were passed last.
        ui.xAxis.tickLabelFormatter = object : StringConverter<Number>() {
            override fun toString(v: Number): String {
                return bounds.formatter.invoke(v)
            }
            override fun fromString(string: String): Number? {
                return null
            }
        }
        ui.xAxis.lowerBound = bounds.lowerXAxisBound
        ui.xAxis.upperBound = bounds.upperXAxisBounds


        // Set chart content
        ui.chart.apply {
            setVerticalZeroLineVisible(false)
            setVerticalGridLinesVisible(false)
            setHorizontalGridLinesVisible(false)
        }

        // wlanSeries is kept apart from lineChartData so the styling pass can walk the same series
        // after they are attached. connectedSeries keeps the name of the last connected access
        // point's series and stays empty if none is connected.
        val lineChartData = FXCollections.observableArrayList<XYChart.Series<Number, Number>>()
        // Series name to markup connected network
        var connectedSeries = ""

        val wlanSeries = FXCollections.observableArrayList<XYChart.Series<Number, Number>>()

        // Advances once per entry in wifiInformation, not per access point, so all BSSIDs of one
        // network share an index.
        var seriesIndex = 0L
        netInfo.interfaceInformation?.wifiInformation.orEmpty().forEach { wlanNetInfo ->
            wlanNetInfo.bssids.orEmpty().forEach { accessPoint ->
                val chNumber = accessPoint.channel?.toLongOrNull() ?: return@forEach
                // Access points with a missing or non-numeric channel are dropped on the line
                // above, and those rejected by the bounds filter are dropped here.
                if (bounds.filter(chNumber)) { return@forEach }
                accessPoint.frequency?.let {
                    // "2412 MHz" becomes 2412 and "5180.7" becomes 5180. An unparsable or missing
                    // frequency skips this range check, so only the channel filter applies.
                    val freqInteger = if (it.contains("MHz")) {
                        it.replace("MHz", "").trim().toDoubleOrNull()?.toInt()

                    } else {
                        it.toDoubleOrNull()?.toInt()
                    }
                    if (freqInteger != null &&
                        (freqInteger < bounds.lowerFrequencyMhz ||
                        freqInteger > bounds.upperFrequencyMhz)) {
                        return@forEach
                    }
                }


                // Define channel size
                val chSpace = 0.2
                // Half of the drawn width in channel numbers. "80 MHz" or "80" gives 8.0. Any
                // other value, including 20, null or unparsable, gives 2.0.
                val chSize = when (accessPoint.channelWidth?.trim()?.let {
                    if (it.contains("MHz")) { it.replace("MHz", "").trim().toIntOrNull() } else { it.toIntOrNull() }
                }) {
                    40 -> 4.0
                    80 -> 8.0
                    160 -> 16.0
                    320 -> 32.0
                    else -> 2.0
                }
                // Without a numeric signal there is no height to draw, so the access point is
                // skipped.
                val signal = accessPoint.signal?.toLongOrNull() ?: return@forEach
                val series = XYChart.Series<Number, Number>()
                // The multi-line name also serves as the key that later finds the connected series
                // for highlighting.
                if (accessPoint.connected == true) {
                    series.name = "${wlanNetInfo.ssid}\n" +
                            "${accessPoint.radioType?.let { if (it.isNotEmpty()) "$it - " else "" }.orEmpty()}${accessPoint.signalWithUnit}\n" +
                            "${accessPoint.bssid}\n${resource.getString("dialog.measurement.wlan.info.label.connected")}"
                    connectedSeries = series.name
                } else {
                    series.name = "${wlanNetInfo.ssid}\n" +
                            "${accessPoint.radioType?.let { if (it.isNotEmpty()) "$it - " else "" }.orEmpty()}${accessPoint.signalWithUnit}\n" +
                            "${accessPoint.bssid}"
                }

                // Five points form a trapezoid. For channel 36, chSize 8.0 and signal 70, they are
                // (27.8,0), (28,70), (36,70), (44,70) and (44.2,0). Only the centre point passes
                // true and the connected flag to HoveredThresholdNode.
                series.data.add(XYChart.Data<Number, Number>(chNumber - chSize - chSpace, 0)
                    .also { it.node = HoveredThresholdNode(series.name, seriesIndex, false,false,false)})
                series.data.add(XYChart.Data<Number, Number>(chNumber - chSize, signal)
                    .also { it.node = HoveredThresholdNode(series.name, seriesIndex, false,false,false)})
                series.data.add(XYChart.Data<Number, Number>(chNumber, signal)
                    .also { it.node = HoveredThresholdNode(series.name, seriesIndex, false,true, accessPoint.connected == true) })
                series.data.add(XYChart.Data<Number, Number>(chNumber + chSize, signal)
                    .also { it.node = HoveredThresholdNode(series.name, seriesIndex, false,false,false)})
                series.data.add(XYChart.Data<Number, Number>(chNumber + chSize + chSpace, 0)
                    .also { it.node = HoveredThresholdNode(series.name, seriesIndex, false,false,false)})
                wlanSeries.add(series)
            }
            seriesIndex++
        }

        lineChartData.addAll(wlanSeries)
        // Series nodes are created only once the series belong to the chart, so this must come
        // before the styling pass that reads it.node.
        ui.chart.data = lineChartData
        ui.chart.createSymbols = true

        // Set css properties for all series
        var nSeries = 0
        wlanSeries.forEach {
            // Each series node carries a style class beginning with "series". lookupAll on it
            // reaches that series' line and symbols.
            it.node?.styleClass.orEmpty().forEach { style ->
                if (style.startsWith("series")) {
                    // Modify the series
                    ui.chart.lookupAll(".$style").forEach { s ->
                        val seriesStyle = StringBuilder().apply {
                            append(String.format(Locale.ENGLISH, "-fx-stroke: line-chart-color%d; ", nSeries))
                            append(String.format(Locale.ENGLISH, "-fx-background-color: line-chart-color%d, white; ", nSeries))
                            append("-fx-background-radius: ${defaultSimpleCSSBackgroundRadius}; ")
                            append(String.format(Locale.ENGLISH, "-fx-border-color: line-chart-color%d; ", nSeries))
                            append("-fx-border-width: 1.0; ")
                            append("-fx-border-radius: ${defaultSimpleCSSBackgroundRadius}; ")
                            // The connected series gets a thicker stroke and is moved to the
                            // front, so overlapping channels do not hide it.
                            if (connectedSeries == it.name) {
                                append("-fx-stroke-width: 3; ")
                                append("-fx-border-width: 1.0; ")
                                it.node.toFront()
                            }
                        }.toString()
                        // Legend-style description labels inside the styled nodes get the same
                        // colours as their line.
                        s.style = seriesStyle
                        // Modify the series description
                        s.lookupAll("#label-chart-line-desc").forEach { label ->
                            label.style = seriesStyle
                        }
                    }
                    // The colour index cycles from 0 to 49, so the 51st styled series reuses
                    // colour 0.
                    nSeries++
                    if (nSeries % 50 == 0) { // Wrap around after 50 line colors
                        nSeries = 0
                    }
                }
            }
        }

        // Only the child with the "chart-content" class holds the plot background and the
        // alternating fill regions restyled here.
        ui.chart.childrenUnmodifiable.forEach { node ->
            node.styleClass.forEach {
                if (it == "chart-content") {
                    node.lookup(".chart-plot-background").style = "-fx-background-color: -box-background;"
                    node.lookup(".chart-alternative-column-fill").style = "-fx-background-color: derive(-box-background-transparent, -5%);"
                    node.lookup(".chart-alternative-row-fill").style = "-fx-background-color: derive(-box-background-transparent, -5%);"
                }
            }
        }
    }

}
