package ch.dorlavo.uxtest.ui.pages.results

import javafx.scene.chart.LineChart

/**
 * Runs the given operation on the chart, synchronized on the chart if requested.
 */
class TrafficSeriesAdder1(private val synchronizedAdd: Boolean) : (LineChart<Number, Number>, () -> Unit) -> Unit {

    override fun invoke(c: LineChart<Number, Number>, op: () -> Unit) {
        if (synchronizedAdd)
            // Holding the chart's monitor keeps op from overlapping other code that also
            // synchronizes on this chart.
            synchronized(c) {
                op.invoke()
            }
        else
            op.invoke()
    }
}
