/*
 * Runs a caller-supplied action that adds series to a line chart, locking on the chart object
 * first when synchronizedAdd is true.
 */
package ch.dorlavo.uxtest.ui.pages.results

import javafx.scene.chart.LineChart

internal class TrafficSeriesAdder3(private val synchronizedAdd: Boolean) : (LineChart<Number, Number>, () -> Unit) -> Unit {
    override fun invoke(chart: LineChart<Number, Number>, addSeries: () -> Unit) {
        if (synchronizedAdd) {
            // Blocks that synchronize on the same chart instance wait until addSeries returns.
            synchronized(chart) {
                addSeries()
            }
        } else {
            addSeries()
        }
    }
}
