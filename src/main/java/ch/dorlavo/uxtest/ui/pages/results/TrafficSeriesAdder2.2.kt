package ch.dorlavo.uxtest.ui.pages.results

import javafx.scene.chart.LineChart

internal class TrafficSeriesAdder2(private val synchronizedAdd: Boolean) : (LineChart<Number, Number>, () -> Unit) -> Unit {
    override fun invoke(chart: LineChart<Number, Number>, addSeries: () -> Unit) {
        if (synchronizedAdd) {
            // Holds the chart's monitor only when synchronizedAdd is set; otherwise addSeries runs
            // unguarded.
            synchronized(chart) {
                addSeries()
            }
        } else {
            addSeries()
        }
    }
}
