/*
 * Shows a line chart as a UI component that is set up in two steps. The init step takes the
 * channel bounds, and the build step takes network information. The build step returns one VBox,
 * which is created on first use and reused after that. The chart's data work is handed to a
 * WifiChartController that holds this component. The controller gets update calls only after both
 * inputs are present, so init is expected to run before build for anything to be drawn.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.model.NetworkInformation
import javafx.geometry.Insets
import javafx.geometry.Side
import javafx.scene.chart.LineChart
import javafx.scene.chart.NumberAxis
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

internal class WifiChart : UIComponent<ChannelBounds, NetworkInformation>, Disposable {


    /**
     * The controller is created on first use, so calling dispose before init also creates it.
     */
    private val controller by lazy { WifiChartController(this) }

    /**
     * These are assigned in createContent, so they are unset until getRoot has run once.
     */
    internal lateinit var chart: LineChart<Number, Number>
    internal lateinit var xAxis: NumberAxis
    internal lateinit var yAxis: NumberAxis

    override var isInitiated: Boolean = false

    private var bounds: ChannelBounds? = null


    private var netInfo: NetworkInformation? = null

    /**
     * Stays null until the first build call. After that, every build returns this same pane.
     */
    private var shadowRoot: Pane? = null // we create the root lazily

    private fun getRoot(): Pane {
        if (shadowRoot == null) {
            shadowRoot = VBox(10.0).apply {
                padding = Insets(6.0, 2.0, 6.0,2.0)
                // Runs inside apply, so the chart is added to the new VBox.
                createContent(this)
            }
        }
        return shadowRoot!!
    }

    private fun createContent(pane: Pane) {
        val children = pane.children
        xAxis = NumberAxis().apply {
            lowerBound = CHART_DEFAULT_X_AXIS_LOWER_BOUNDS.toDouble()
            tickUnit = CHART_DEFAULT_X_AXIS_TICK_UNIT
            tickLength = CHART_DEFAULT_X_AXIS_TICK_LENGTH
            isMinorTickVisible = CHART_DEFAULT_X_AXIS_MINOR_TICK_VISIBLE
            animated = CHART_DEFAULT_X_AXIS_ANIMATED
            // Turning auto-ranging off keeps whatever bounds are set on the axis instead of
            // fitting them to the data.
            isAutoRanging = CHART_DEFAULT_X_AXIS_AUTO_RANGING
        }
        yAxis = NumberAxis().apply {
            lowerBound = CHART_DEFAULT_Y_AXIS_LOWER_BOUNDS.toDouble()
            tickUnit = CHART_DEFAULT_Y_AXIS_TICK_UNIT
            tickLength = CHART_DEFAULT_Y_AXIS_TICK_LENGTH
            isTickLabelsVisible = CHART_DEFAULT_Y_AXIS_TICK_LABELS_VISILBE
            isMinorTickVisible = CHART_DEFAULT_Y_AXIS_MINOR_TICK_VISIBLE
            animated = CHART_DEFAULT_Y_AXIS_ANIMATED
            isAutoRanging = CHART_DEFAULT_Y_AXIS_AUTO_RANGING
            side = Side.RIGHT
        }


        chart = LineChart(xAxis, yAxis).apply {
            legendSide = Side.BOTTOM
            isLegendVisible = CHART_DEFAULT_LEGEND_VISIBLE
            prefHeight = CHART_DEFAULT_PREFERRED_HEIGHT
            // An unlimited maximum height, together with the ALWAYS grow priority, lets the chart
            // take any spare height in the VBox.
            maxHeight = Double.MAX_VALUE
            setVgrow(this, Priority.ALWAYS)
        }

        children.add(chart)
    }

    override fun init(param: ChannelBounds?) {
        isInitiated = true
        // A null argument is stored as is, and it blocks later updates.
        bounds = param
        controller.init()
    }

    override val initParam: ChannelBounds? get() {
        return bounds
    }

    override fun build(param: NetworkInformation?): Pane {
        netInfo = param

        val b = bounds
        val n = netInfo

        // If init has not supplied bounds, or param is null, the update is skipped, but the root
        // is still returned.
        if (b != null && n != null) {
            controller.update(b, n)
        }

        return getRoot()
    }

    override val buildParam: NetworkInformation? get() {
        return netInfo
    }

    override fun dispose() {
        controller.dispose()
    }


}
