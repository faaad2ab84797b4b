/*
 * Reshapes sampled Long series: spreading values over preceding gaps, summing them into per-second
 * buckets, and stripping leading or trailing zeros.
 */
package ch.dorlavo.uxtest.utils

import kotlin.math.roundToLong
import kotlin.sequences.sequence

// Spreads each non-zero value evenly over the run of zeros directly before it.
fun MutableList<Long>.averageOutZeros(): MutableList<Long> {
    var openZeros = 0

    this.indices.forEach { index ->
        if (this[index] == 0L) {
            openZeros++
        } else {
            var totalValue = this[index]
            // Rounding can leave a remainder, which goes to the non-zero slot: [0,0,10] becomes
            // [3,3,4], and trailing zeros stay zero.
            val avg = (totalValue / (openZeros + 1).toDouble()).roundToLong()

            for (j in openZeros downTo 0) {
                if (j > 0) {
                    this[index - j] = avg
                    totalValue -= avg
                } else {
                    this[index] = totalValue
                }
            }

            openZeros = 0
        }
    }

    return this
}

// Sums consecutive samples taken every intervalInMs into per-second totals.
fun List<Long>.bytesForOneSecondInterval(intervalInMs: Int) = sequence {
    if(this@bytesForOneSecondInterval.isEmpty()) {
        return@sequence
    }

    // With 250 ms, four samples make a second, so ten samples give two sums and the last two
    // samples are dropped.
    val intervalsPerSecond = 1000 / intervalInMs
    val maxIndex = this@bytesForOneSecondInterval.size - intervalsPerSecond
    if(maxIndex < 1) {
        return@sequence
    }

    var i = 0
    while(i <= maxIndex) {
        yield(this@bytesForOneSecondInterval.subList(i, i+intervalsPerSecond).sum())
        i+=intervalsPerSecond
    }
}

/**
 * Yields lazily, keeping any zeros that sit between non-zero values.
 */
fun List<Long>.trimZeros() = sequence {
    if(this@trimZeros.isEmpty()) {
        return@sequence
    }

    var startIndex = 0
    while(startIndex < this@trimZeros.size && this@trimZeros[startIndex] == 0L) {
        startIndex++
    }

    var endIndex = this@trimZeros.size - 1
    while(endIndex > 0 && this@trimZeros[endIndex] == 0L) {
        endIndex--
    }

    if (startIndex >= endIndex) {
        return@sequence
    }

    for (i in startIndex..endIndex) {
        yield(this@trimZeros[i])
    }
}
