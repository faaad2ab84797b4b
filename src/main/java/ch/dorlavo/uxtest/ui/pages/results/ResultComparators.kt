/*
 * Supplies two comparators that sort results in descending order: first by time, then by series,
 * then by the id within the series. Each later key is consulted only when all earlier ones are
 * equal.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult

object ResultComparators {

    /**
     * Reads the three keys by name through getLong.
     */
    val performanceDetailsComparator: Comparator<PerformanceDetails> =
        Comparator { o1, o2 ->
            var compare = o1.getLong("testTimestamp")
                .compareTo(o2.getLong("testTimestamp"))
            // Negating flips the natural ascending order, so later timestamps sort first: 200
            // against 100 compares as 1 and returns -1, placing 200 first.
            if (compare != 0) return@Comparator -compare

            compare = o1.getLong("testSeriesId")
                .compareTo(o2.getLong("testSeriesId"))
            if (compare != 0) return@Comparator -compare

            compare = o1.getLong("testTestId")
                .compareTo(o2.getLong("testTestId"))

            return@Comparator if (compare != 0) -compare else 0
        }

    /**
     * Same three-level descending order, using date, series and measurement.
     */
    val bufferBloatResultComparator: Comparator<BufferBloatResult> =
        Comparator { o1, o2 ->
            var compare = o1.date.compareTo(o2.date)
            if (compare != 0) return@Comparator -compare

            compare = o1.series.compareTo(o2.series)
            if (compare != 0) return@Comparator -compare

            compare = o1.measurement.compareTo(o2.measurement)

            return@Comparator if (compare != 0) -compare else 0
        }

}
