package ch.dorlavo.uxtest.ui.pages.results

import javafx.scene.chart.LineChart

internal class TrafficSeriesAdder1(private val synchronizedAdd: Boolean) : (LineChart<Number, Number>, () -> Unit) -> Unit {
    override fun invoke(chart: LineChart<Number, Number>, addSeries: () -> Unit) {
        if (synchronizedAdd) {
            // Serializes addSeries with any other code that synchronizes on this same chart.
            synchronized(chart) {
                addSeries()
            }
        } else {
            addSeries()
        }
    }
}
