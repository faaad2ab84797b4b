/*
 * Turns the pipe-separated server upload samples in the performance state's details into chart
 * points and appends them to series2; an absent or empty string adds nothing.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.ui.HoveredThresholdNode

import javafx.scene.chart.XYChart

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

private fun TcpTrafficCardController.handleServerUpload(
    performanceState: PerformanceState,
    coroutineScope: CoroutineScope
) {
    performanceState.details?.getString("uploadServerResults")?.let { uploadServerResults ->
        if (uploadServerResults.isNotEmpty()) {
            val chartData =
                uploadServerResults.split("|").mapIndexed { index, value ->
                    val valueInLong = value.toLong()
                    // Samples are half a second apart with doubled values: sample i goes to x =
                    // i*0.5 + 0.5, so four samples span 0.5 to 2.0 and the appended zero point
                    // lands at (4+1)*0.5 = 2.5.
                    XYChart.Data<Number, Number>(index.toFloat() * 500 / 1000.0 + 0.5, valueInLong * 2).apply {
                        if (valueInLong > 0) {
                            // Add a tooltip on the server stat values, with the server upload values
                            node = HoveredThresholdNode(
                                valueInLong * 2,
                                Theming.colorPerformance
                            )
                        }
                    }
                }.toMutableList().apply {
                    // This will make the line stop at 0 at the end
                    add(
                        XYChart.Data<Number, Number>(
                            (this.size + 1).toFloat() * 500 / 1000,
                            0
                        )
                    )
                }
            // Adding runs on the JavaFX dispatcher after a 250 ms delay, keeping the chart change
            // on the UI thread.
            coroutineScope.launch(Dispatchers.JavaFx) {
                delay(250.milliseconds)
                series2?.data?.addAll(chartData)
            }
        }
    }
}
