/*
 * Runs the chart update either while holding the chart's monitor or directly, depending on
 * synchronizedAdd.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import javafx.scene.chart.LineChart

private inline fun addDataToSeries(
    synchronizedAdd: Boolean,
    chart: LineChart<Number, Number>,
    addToChart: () -> Unit
) {
    if (synchronizedAdd) synchronized (chart) { addToChart() }
    else addToChart()
}
