/*
 * Builds and colors JavaFX line and bar charts whose y-axes show speeds unless given another
 * formatter. The create functions set up the axes, legend and size. The add functions then append
 * one named series to the chart's data, optionally while holding the chart's monitor. The color
 * functions find a series' position in chart.data and restyle the nodes tagged with the matching
 * "default-colorN" class. Coloring only reaches nodes that already exist, so the series must be
 * added and rendered first.
 */
package ch.dorlavo.uxtest.utils

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import javafx.geometry.Side
import javafx.scene.chart.Axis
import javafx.scene.chart.BarChart
import javafx.scene.chart.CategoryAxis
import javafx.scene.chart.LineChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.scene.control.Label
import javafx.scene.paint.Color
import javafx.util.StringConverter

object ChartUtils {
    /**
     * The reified T picks the x-axis kind, so callers choose numeric or category x values just
     * through the type argument.
     */
    inline fun <reified T> createTrafficLineChart(xAxisLabel: String? = null,
                                                  yAxisLabel: String? = null,
                                                  chartAnimated: Boolean = true,
                                                  xAnimated: Boolean = false,
                                                  xAutoRanging: Boolean = true,
                                                  xAxisTickLabelRotation: Double = 0.0,
                                                  yAnimated: Boolean = false,
                                                  yAutoRanging: Boolean = true,
                                                  yTickLabelFormatter: StringConverter<Number>? = null,
                                                  height: Double = 225.0,
                                                  legendVisible: Boolean = true): LineChart<T, Number> {
        // Only an exact Number type argument takes this branch; for example
        // createTrafficLineChart<Int>() compares Int::class with Number::class, gets false and
        // builds a CategoryAxis.
        val xAxis: Axis<T> = if(T::class == Number::class) {
            NumberAxis().apply {
                xAxisLabel?.let { this.label = it }
                tickUnit = 1.0
                tickLength = 5.0
                // The 0 to 5 bounds and unit ticks only show while auto ranging is off; otherwise
                // the axis resizes to the data.
                lowerBound = 0.0
                upperBound = 5.0
                animated = xAnimated
                isTickLabelsVisible = true
                isAutoRanging = xAutoRanging
            } as Axis<T>
        }
        else {
            CategoryAxis().apply {
                xAxisLabel?.let { this.label = it }
                tickLabelRotation = xAxisTickLabelRotation
                tickLength = 5.0
                animated = xAnimated
                isAutoRanging = xAutoRanging
            } as Axis<T>
        }

        val yAxis = NumberAxis().apply {
            yAxisLabel?.let { this.label = it }
            tickUnit = 1.0
            tickLength = 5.0
            lowerBound = 0.0
            upperBound = 5.0
            animated = yAnimated
            isTickLabelsVisible = true
            isAutoRanging = yAutoRanging

            // Without a supplied formatter, tick values are shown through SpeedFormatter.
            tickLabelFormatter = yTickLabelFormatter ?: createSpeedTickLabelFormatter()
        }
        return LineChart(xAxis, yAxis).apply {
            // Data points are drawn as a plain line with no per-point symbol nodes.
            createSymbols = false
            animated = chartAnimated
            isLegendVisible = legendVisible
            legendSide = Side.TOP

            // Minimum and preferred width are both 150 and both heights equal the given height, so
            // the chart starts that tall and won't shrink below it.
            setMinSize(150.0, height)
            setPrefSize(150.0, height)
        }
    }

    inline fun <reified T> createAndAddTrafficSeries(chart: LineChart<T, Number>,
                                            seriesName: String,
                                            synchronizedAdd: Boolean = false): XYChart.Series<T, Number> {
        val series: XYChart.Series<T, Number>

        // Optionally adds the series while holding the chart's lock
        val add = { Chart: LineChart<T, Number>, op: () -> Unit ->
            if(synchronizedAdd)
                synchronized(Chart) {
                    op()
                }
            else {
                op()
            }
        }

        // The type arguments are erased at runtime, so the casts here are unchecked and the
        // series' real element type follows T.
        if(T::class == Number::class) {
            series = XYChart.Series<Number, Number>() as XYChart.Series<T, Number>
            series.name = seriesName
            add(chart) { chart.data.add(series) }
        }
        else {
            series = XYChart.Series<String, Number>() as XYChart.Series<T, Number>
            series.name = seriesName
            add(chart) { chart.data.add(series) }
        }

        return series
    }

    inline fun <T> colorTrafficSeries(chart: LineChart<T, Number>, series: XYChart.Series<T, Number>, color: Color = Theming.getColorItrDark()) {
        // indexOf gives -1 when the series isn't in this chart, and then the selectors below match
        // no nodes.
        val index = chart.data.indexOf(series)

        chart.lookupAll(".default-color$index.chart-line-symbol").forEach {
            // The second background paint, white, fills the symbol's inner area.
            it.style = "-fx-background-color: ${color.toCSSColor()}, white;"
        }
        chart.lookupAll(".default-color$index.chart-series-line").forEach {
            it.style = "-fx-stroke: ${color.toCSSColor()};"
        }

        // Legend entries are matched by class and then narrowed to the graphic carrying this
        // series' "seriesN" class.
        chart.lookupAll(".chart-legend-item").forEach {
            // Color the legend symbol belonging to this series
            (it as? Label)?.graphic?.lookupAll(".series$index")?.forEach {
                it.style = "-fx-background-color: ${color.toCSSColor()};"
            }

        }
    }

    /**
     * Unlike the line chart, this always uses a category x-axis and leaves the y-axis auto
     * ranging.
     */
    fun createRangeBarChart(xAxisLabel: String? = null,
                            yAxisLabel: String? = null,
                            chartAnimated: Boolean = false,
                            xAxisTickLabelRotation: Double = 0.0,
                            yTickLabelFormatter: StringConverter<Number>? = null,
                            height: Double = 225.0,
                            legendVisible: Boolean = true): BarChart<String, Number> {
        val xAxis: CategoryAxis = CategoryAxis().apply {
            // A null label becomes an empty string rather than keeping the axis default.
            label = xAxisLabel ?: ""
            tickLabelRotation = xAxisTickLabelRotation
        }
        val yAxis: NumberAxis = NumberAxis().apply {
            label = yAxisLabel ?: ""

            tickLabelFormatter = yTickLabelFormatter ?: createSpeedTickLabelFormatter()
        }

        return BarChart(xAxis, yAxis).apply {
            animated = chartAnimated
            legendSide = Side.TOP
            isLegendVisible = legendVisible
            // A zero gap makes bars of different series in one category touch.
            barGap = 0.0

            setMinSize(150.0, height)
            setPrefSize(150.0, height)
        }
    }

    fun createAndAddRangeSeries(chart: BarChart<String, Number>,
                                seriesName: String,
                                synchronizedAdd: Boolean = false): XYChart.Series<String, Number> {
        // Optionally adds the series while holding the chart's lock
        val add = { Chart: BarChart<String, Number>, op: () -> Unit ->
            if(synchronizedAdd)
                synchronized(Chart) {
                    op()
                }
            else {
                op()
            }
        }

        // The series is named before it is added, so the legend entry is created with its name.
        val series: XYChart.Series<String, Number> = XYChart.Series()
        series.name = seriesName
        add(chart) { chart.data.add(series) }
        return series
    }

    fun colorRangeSeries(chart: BarChart<String, Number>, series: XYChart.Series<String, Number>, color: Color = Theming.getColorItrDark()) {
        val index = chart.data.indexOf(series)

        // Only bars already created for this series' index are restyled; bars added later keep the
        // default fill.
        chart.lookupAll(".default-color$index.chart-bar").forEach {
            it.style = "-fx-bar-fill: ${color.toCSSColor()};"
        }
    }

    fun createSpeedTickLabelFormatter(): StringConverter<Number> {
        return object : StringConverter<Number>() {
            override fun toString(v: Number?) =
                    v?.let {
                        SpeedFormatter.formatSpeed(it.toLong(), true)
                    } ?: ""

            /**
             * Parsing back is not supported; the converter is only used one way, for display.
             */
            override fun fromString(string: String) = null
        }
    }

    fun createTimingTickLabelFormatter(): StringConverter<Number> {
        return object : StringConverter<Number>() {
            override fun toString(v: Number?) =
                    v?.let {
                        "%.1f ms".format(it)
                    } ?: ""

            override fun fromString(string: String) = null
        }
    }

}
