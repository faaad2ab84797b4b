package ch.dorlavo.uxtest.ui.pages.results

import javafx.scene.chart.LineChart

/**
 * Runs the given operation on the chart, synchronized on the chart if requested.
 */
class TrafficSeriesAdder2(private val synchronizedAdd: Boolean) : (LineChart<Number, Number>, () -> Unit) -> Unit {

    override fun invoke(c: LineChart<Number, Number>, op: () -> Unit) {
        // The lock excludes only other code that synchronizes on this same chart instance.
        if (synchronizedAdd)
            synchronized(c) {
                op.invoke()
            }
        else
            op.invoke()
    }
}
