/*
 * Computes box plot statistics from a list of values. It sorts the values once, then works out
 * quartiles, percentiles, fences and outliers again on every property read. The whiskers mode
 * decides where the whisker ends sit and which values count as outliers.
 */
package ch.dorlavo.uxtest.ui

import javafx.scene.paint.Color
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class BoxPlotData(
    val values: List<Double>,
    val fillColor: Color,
    val borderColor: Color,
    val label: String? = null,
    val whiskers: BoxPlotWhiskers = BoxPlotWhiskers.MIN_MAX,
) {
    /**
     * Sorted copy used by every statistic, while values keeps the caller's order for toString.
     */
    private val sortedValues = values.sorted()

    /**
     * An empty list gives 0.0 for min and max, just as the percentiles do.
     */
    val min = sortedValues.minOrNull() ?: 0.0
    val max = sortedValues.maxOrNull() ?: 0.0
    /**
     * These are getters, so each read recomputes the statistic from sortedValues.
     */
    val p10 get() = calculatePercentile(0.1)
    val p25 get() = calculatePercentile(0.25)
    val median get() = calculatePercentile(0.5)
    val p75 get() = calculatePercentile(0.75)
    val p90 get() = calculatePercentile(0.9)
    val iqr get() = p75 - p25
    /**
     * Fences sit 1.5 × IQR beyond the quartiles; for example, p25=2 and p75=4 give fences of -1
     * and 7.
     */
    val lowerFence get() = p25 - 1.5 * iqr
    val upperFence get() = p75 + 1.5 * iqr
    val outliers get() = calculateOutliers()
    val minWhisker
        get() = when (whiskers) {
            BoxPlotWhiskers.MIN_MAX -> min
            BoxPlotWhiskers.FENCES -> lowerFence
            BoxPlotWhiskers.P10_P90 -> p10
        }
    val maxWhisker
        get() = when (whiskers) {
            BoxPlotWhiskers.MIN_MAX -> max
            BoxPlotWhiskers.FENCES -> upperFence
            BoxPlotWhiskers.P10_P90 -> p90
        }

    private fun calculatePercentile(percentile: Double): Double {
        if (sortedValues.isEmpty()) {
            return 0.0
        }

        // Interpolates linearly between neighbours: for [1, 2, 3, 4] at 0.25, index 0.75 gives 1 +
        // (2 − 1) × 0.75 = 1.75.
        val index = (sortedValues.size - 1) * percentile
        val lowerIndex = floor(index).toInt()
        val upperIndex = ceil(index).toInt()

        return if (lowerIndex == upperIndex) {
            sortedValues[lowerIndex]
        } else {
            val lowerValue = sortedValues[lowerIndex]
            val upperValue = sortedValues[upperIndex]
            lowerValue + (upperValue - lowerValue) * (index - lowerIndex)
        }
    }

    private fun calculateOutliers(): List<Double> {
        val inRangeFunc = when (whiskers) {
            // This range spans every value, so MIN_MAX yields no outliers for finite input.
            BoxPlotWhiskers.MIN_MAX -> { value: Double ->
                min <= value && value <= max
            }

            BoxPlotWhiskers.FENCES -> { value: Double ->
                lowerFence <= value && value <= upperFence
            }

            // Takes the wider bound on each side, so a value is an outlier only when it lies
            // outside both the fence and the percentile.
            BoxPlotWhiskers.P10_P90 -> { value: Double ->
                val minWhisker = min(lowerFence, p10)
                val maxWhisker = max(upperFence, p90)
                minWhisker <= value && value <= maxWhisker
            }
        }

        return sortedValues.filterNot(inRangeFunc)
    }

    override fun toString(): String =
        "BoxPlotData[min=$min, max=$max, p10=$p10, p25=$p25, p50=$median, p75=$p75, p90=$p90, iqr=$iqr, lower-fence=$lowerFence, upper-fence=$upperFence, outliers=$outliers, values=$values, fillColor=$fillColor, borderColor=$borderColor]"
}
