/*
 * Executes a chart operation directly, or inside a lock on the chart when synchronizedAdd is true.
 */
package ch.dorlavo.uxtest.ui.pages

import javafx.scene.chart.LineChart

class TrafficSeriesAdder4(private val synchronizedAdd: Boolean) : (LineChart<String, Number>, () -> Unit) -> Unit {
    override operator fun invoke(c: LineChart<String, Number>, op: () -> Unit) {
        if (synchronizedAdd) {
            // Other code holding this chart's lock makes op wait, and op's run makes it wait.
            synchronized(c) { op() }
        } else {
            op()
        }
    }
}
