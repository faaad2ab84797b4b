/*
 * Formats nanosecond durations and packet-loss figures as text for JavaFX labels, with the label
 * setters sharing getMillisStringFromNanos and showing "--" for null, zero-sent or inconsistent
 * input.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import javafx.scene.control.Label
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import kotlin.math.roundToLong

fun Label.setMillisFromNullableNanos(value: Number?, precision: Int = 0) {
    text = value?.let { getMillisStringFromNanos(it, precision) } ?: "--"
}

fun Label.setMillisFromNanos(value: Number, precision: Int = 0) {
    text = getMillisStringFromNanos(value, precision)
}

fun getMillisStringFromNanos(value: Number, precision: Int = 0): String {
    // Negative durations show "n/a" rather than a negative time.
    if (value.toDouble() < 0) return "n/a"

    val millis = value.toDouble().div(1_000_000)

    // Sub-millisecond values keep decimals even at precision 0: 500_000 ns gives "0.50 ms", while
    // 2_600_000 ns rounds to "3 ms".
    return if (precision > 0 || millis < 1.0) {
        val digits = if (precision > 0) precision else 2
        String.format("%.${digits}f ms", millis)
    } else {
        val rounded = millis.roundToLong()
        "$rounded ms"
    }
}

fun Label.setPacketLoss(sent: Number, lost: Number, logger: Logger? = null) {
    if (lost.toDouble() > sent.toDouble()) {
        text = "-- %"
        logger?.trace(Supplier { "Warning: Lost packets ($lost) are greater than sent packets ($sent)." })
        return
    }

    if (sent.toDouble() == 0.0) {
        text = "-- %"
        return
    }

    // Rounds to a whole percent: 3 lost of 40 sent is 7.5, shown as "8 %".
    val lossPercent = lost.toDouble().div(sent.toDouble()).times(100).roundToLong()
    text = "$lossPercent %"
}
