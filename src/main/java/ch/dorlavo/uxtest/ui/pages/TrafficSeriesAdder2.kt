/*
 * Runs a chart-changing operation, locking on the chart itself when synchronizedAdd is true.
 */
package ch.dorlavo.uxtest.ui.pages

import javafx.scene.chart.LineChart

class TrafficSeriesAdder2(private val synchronizedAdd: Boolean) : (LineChart<String, Number>, () -> Unit) -> Unit {
    override operator fun invoke(c: LineChart<String, Number>, op: () -> Unit) {
        if (synchronizedAdd) {
            // Blocks other code synchronized on this chart until op completes.
            synchronized(c) { op() }
        } else {
            op()
        }
    }
}
