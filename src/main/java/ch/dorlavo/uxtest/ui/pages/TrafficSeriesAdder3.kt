/*
 * Applies an operation to a line chart, wrapped in a lock on that chart if synchronizedAdd is set.
 */
package ch.dorlavo.uxtest.ui.pages

import javafx.scene.chart.LineChart

class TrafficSeriesAdder3(private val synchronizedAdd: Boolean) : (LineChart<String, Number>, () -> Unit) -> Unit {
    override operator fun invoke(c: LineChart<String, Number>, op: () -> Unit) {
        if (synchronizedAdd) {
            // Code synchronizing on the same chart cannot run alongside op.
            synchronized(c) { op() }
        } else {
            op()
        }
    }
}
