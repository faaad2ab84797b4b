/*
 * Runs a chart-updating operation, optionally holding the chart's monitor so callers that lock on
 * the same chart run their operations one at a time.
 */
package ch.dorlavo.uxtest.ui.pages

import javafx.scene.chart.LineChart

class SynchronizedSeriesAdder(
    private val synchronizedAdd: Boolean
) : (LineChart<String, Number>, () -> Unit) -> Unit {

    override fun invoke(c: LineChart<String, Number>, op: () -> Unit) {
        if (synchronizedAdd) {
            synchronized(c) {
                op()
            }
        } else {
            op()
        }
    }
}
