/*
 * Turns bit rates, byte counts and millisecond durations into display strings. Speeds are scaled
 * in steps of 1000 and bytes in steps of 1024. Bit and kbit (or byte and kbyte) are shown as
 * truncated whole numbers, and the larger units as doubles with one or zero decimals, all in the
 * default locale. formatSpeed picks the unit by magnitude up to an optional cap, while
 * formatSpeedFixUnit and formatBytes force the given unit. getLimitForSpeed and getStringByLimit
 * map a rate to a LIMIT_ code and that code back to its unit text. Zero or negative inputs give an
 * empty string, and the object keeps no state.
 */
package ch.dorlavo.uxtest.utils

import ch.dorlavo.library.desktop.core.res.Resource
import java.util.Locale
import java.util.concurrent.TimeUnit

object SpeedFormatter {
    /**
     * Long unit names are used when shortUnits is false. The _S constants below are the one-letter
     * suffixes used when it is true, and plain bits have no suffix.
     */
    private const val BIT_PER_SECOND = "bit/s"
    private const val KBIT_PER_SECOND = "kbit/s"
    private const val MBIT_PER_SECOND = "Mbit/s"
    private const val GBIT_PER_SECOND = "Gbit/s"

    private const val BIT_PER_SECOND_S = ""
    private const val KBIT_PER_SECOND_S = "k"
    private const val MBIT_PER_SECOND_S = "M"
    private const val GBIT_PER_SECOND_S = "G"

    private const val BYTE = "byte"
    private const val KBYTE = "kbyte"
    private const val MBYTE = "Mbyte"
    private const val GBYTE = "Gbyte"

    /**
     * Plain formats put a space before the unit and the _S variants omit it, so 1,200,000 bit/s
     * gives "1.2 Mbit/s" or "1.2M" in an English locale. The comma flag adds locale grouping
     * separators.
     */
    private const val SPEED_FORMAT = "%,d %s"
    private const val SPEED_FORMAT_1 = "%,.1f %s"
    private const val SPEED_FORMAT_2 = "%,.0f %s"

    private const val SPEED_FORMAT_S = "%,d%s"
    private const val SPEED_FORMAT_1_S = "%,.1f%s"
    private const val SPEED_FORMAT_2_S = "%,.0f%s"

    /**
     * Unit codes used as an upper cap or as a fixed unit. Any value outside 0..3 is reset to -1,
     * which means no cap.
     */
    const val LIMIT_BIT = 0
    const val LIMIT_KBIT = 1
    const val LIMIT_MBIT = 2
    const val LIMIT_GBIT = 3

    /**
     * Divides by 1000 one step at a time and stops at the first unit where the integer quotient is
     * below 1000 or where the cap is reached. Example: 1,234,567 with no cap gives 1,234 kbit,
     * which is not below 1000, then 1 Mbit, so the double 1.234567 prints as "1.2 Mbit/s". The cap
     * only stops the climb early: with LIMIT_KBIT, 5,000,000 prints "5,000 kbit/s", but 500 still
     * prints in bits. onString is applied to each formatted result, but not to the empty string
     * returned for non-positive input.
     */
    @JvmStatic
    @JvmOverloads
    fun formatSpeed(
            bitPerSecond: Long,
            upperLimit: Int = -1,
            showDecimalValues: Boolean = true,
            shortUnits: Boolean = false,
            onString: (String) -> String = { it }
    ): String {
        var limit = upperLimit
        var bits = bitPerSecond
        var bitsD = bitPerSecond.toDouble()
        if (limit < LIMIT_BIT || limit > LIMIT_GBIT)
            limit = -1
        return if (bits <= 0) {
            emptyString()
        } else if (LIMIT_BIT == limit || bits < 1000) {
            // The bit and kbit branches format the truncated Long, so 1,999 bit/s shows as "1
            // kbit/s" with no decimal, whatever showDecimalValues is.
            String.format(Locale.getDefault(), if (shortUnits) SPEED_FORMAT_S else SPEED_FORMAT, bits, if (shortUnits) BIT_PER_SECOND_S else BIT_PER_SECOND).let(onString)
        } else {
            bits /= 1000
            bitsD /= 1000.0
            if (LIMIT_KBIT == limit || bits < 1000) {
                String.format(Locale.getDefault(), if (shortUnits) SPEED_FORMAT_S else SPEED_FORMAT, bits, if (shortUnits) KBIT_PER_SECOND_S else KBIT_PER_SECOND).let(onString)
            } else {
                bits /= 1000
                bitsD /= 1000.0
                if (LIMIT_MBIT == limit || bits < 1000) {
                    String.format(Locale.getDefault(), if (showDecimalValues) (if (shortUnits) SPEED_FORMAT_1_S else SPEED_FORMAT_1) else (if (shortUnits) SPEED_FORMAT_2_S else SPEED_FORMAT_2), bitsD, if (shortUnits) MBIT_PER_SECOND_S else MBIT_PER_SECOND).let(onString)
                } else {
                    bits /= 1000
                    bitsD /= 1000.0
                    // At and above the Gbit step both branches print Gbit, so very large rates
                    // stay in Gbit. For example, 2,500,000,000,000 bit/s prints "2,500.0 Gbit/s".
                    if (LIMIT_GBIT == limit || bits < 1000) {
                        String.format(Locale.getDefault(), if (showDecimalValues) (if (shortUnits) SPEED_FORMAT_1_S else SPEED_FORMAT_1) else (if (shortUnits) SPEED_FORMAT_2_S else SPEED_FORMAT_2), bitsD, if (shortUnits) GBIT_PER_SECOND_S else GBIT_PER_SECOND).let(onString)
                    } else {
                        String.format(Locale.getDefault(), if (showDecimalValues) (if (shortUnits) SPEED_FORMAT_1_S else SPEED_FORMAT_1) else (if (shortUnits) SPEED_FORMAT_2_S else SPEED_FORMAT_2), bitsD, if (shortUnits) GBIT_PER_SECOND_S else GBIT_PER_SECOND).let(onString)
                    }
                }
            }
        }
    }

    /**
     * Overload with no cap, long units and no onString transform.
     */
    fun formatSpeed(bitPerSecond: Long, showDecimalValues: Boolean): String = formatSpeed(bitPerSecond, -1, showDecimalValues)

    /**
     * Always prints in the given unit, whatever the magnitude. With LIMIT_MBIT, 400,000 bit/s
     * gives "0.4 Mbit/s"; with LIMIT_KBIT, 1,500,000 gives "1,500 kbit/s". An invalid unit matches
     * no branch and falls through to Gbit. Unlike formatSpeed, it has no short units and no
     * onString.
     */
    fun formatSpeedFixUnit(
            bitPerSecond: Long,
            unit: Int,
            showDecimalValues: Boolean
    ): String {
        var limit = unit
        var bits = bitPerSecond
        var bitsD = bitPerSecond.toDouble()
        if (limit < LIMIT_BIT || limit > LIMIT_GBIT)
            limit = -1
        return if (bits <= 0) {
            emptyString()
        } else if (LIMIT_BIT == limit) {
            String.format(Locale.getDefault(), SPEED_FORMAT, bits, BIT_PER_SECOND)
        } else {
            val bitsL = bits / 1000
            val bitsDL = bitsD / 1000.0
            if (LIMIT_KBIT == limit) {
                String.format(Locale.getDefault(), SPEED_FORMAT, bitsL, KBIT_PER_SECOND)
            } else {
                val bitsM = bitsL / 1000
                val bitsMD = bitsDL / 1000.0
                if (LIMIT_MBIT == limit) {
                    String.format(Locale.getDefault(), if (showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2, bitsMD, MBIT_PER_SECOND)
                } else {
                    val bitsG = bitsM / 1000
                    val bitsGD = bitsMD / 1000.0
                    if (LIMIT_GBIT == limit) {
                        String.format(Locale.getDefault(), if (showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2, bitsGD, GBIT_PER_SECOND)
                    } else {
                        String.format(Locale.getDefault(), if (showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2, bitsGD, GBIT_PER_SECOND)
                    }
                }
            }
        }
    }

    /**
     * Same shape as formatSpeedFixUnit, but divides by 1024 and uses byte units. For example,
     * 1,572,864 bytes with LIMIT_MBIT is 1,572,864/1024/1024 = 1.5, printed "1.5 Mbyte". Byte and
     * kbyte values are truncated integers.
     */
    fun formatBytes(
            bytes: Long,
            unit: Int,
            showDecimalValues: Boolean
    ): String {
        var limit = unit
        var bits = bytes
        var bitsD = bytes.toDouble()
        if (limit < LIMIT_BIT || limit > LIMIT_GBIT)
            limit = -1
        return if (bits <= 0) {
            emptyString()
        } else if (LIMIT_BIT == limit) {
            String.format(Locale.getDefault(), SPEED_FORMAT, bits, BYTE)
        } else {
            val bitsL = bits / 1024
            val bitsDL = bitsD / 1024.0
            if (LIMIT_KBIT == limit) {
                String.format(Locale.getDefault(), SPEED_FORMAT, bitsL, KBYTE)
            } else {
                val bitsM = bitsL / 1024
                val bitsMD = bitsDL / 1024.0
                if (LIMIT_MBIT == limit) {
                    String.format(Locale.getDefault(), if (showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2, bitsMD, MBYTE)
                } else {
                    val bitsG = bitsM / 1024
                    val bitsGD = bitsMD / 1024.0
                    if (LIMIT_GBIT == limit) {
                        String.format(Locale.getDefault(), if (showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2, bitsGD, GBYTE)
                    } else {
                        String.format(Locale.getDefault(), if (showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2, bitsGD, GBYTE)
                    }
                }
            }
        }
    }

    private fun emptyString() = ""

    /**
     * Returns the LIMIT_ code for the unit a rate falls in, or -1 for zero or negative rates. The
     * Mbit test uses <= 1000, so 1,000,500,000 bit/s (integer 1000 Mbit) maps to LIMIT_MBIT, while
     * formatSpeed prints that rate in Gbit.
     */
    fun getLimitForSpeed(bitPerSecond: Long): Int {
        val bits = bitPerSecond
        return when {
            bits <= 0 -> -1
            bits < 1000 -> LIMIT_BIT
            (bits / 1000).let { it < 1000 } -> LIMIT_KBIT
            (bits / 1000 / 1000).let { it <= 1000 } -> LIMIT_MBIT
            else -> LIMIT_GBIT
        }
    }

    /**
     * Maps a LIMIT_ code to its long or short unit label. Unknown codes give an empty string, and
     * for LIMIT_BIT the short label is itself empty.
     */
    fun getStringByLimit(limit: Int, shortUnits: Boolean = false): String =
            when (limit) {
                LIMIT_MBIT -> if (shortUnits) MBIT_PER_SECOND_S else MBIT_PER_SECOND
                LIMIT_GBIT -> if (shortUnits) GBIT_PER_SECOND_S else GBIT_PER_SECOND
                LIMIT_KBIT -> if (shortUnits) KBIT_PER_SECOND_S else KBIT_PER_SECOND
                LIMIT_BIT -> if (shortUnits) BIT_PER_SECOND_S else BIT_PER_SECOND
                else -> SpeedFormatter.emptyString()
            }

    fun getSpeedLabel(speedStringMBits: String?): String {
        return if (speedStringMBits == null) {
            "-"
        } else {
            val speedLabel: String = try {
                val speed: Double = speedStringMBits.toDouble()
                getSpeedLabel(speed)
            } catch (nfe: NumberFormatException) {
                "-"
            }

            speedLabel
        }
    }

    /**
     * Values of 1000 Mbit/s or more are shown in G with one decimal, and smaller ones as whole M,
     * using the default locale. Example: 2000.0 becomes "2.0G", which ends in "0G", so the last
     * three characters are cut and "G" is re-added, giving "2G". 1500.0 stays "1.5G", and 250.4
     * gives "250M".
     */
    fun getSpeedLabel(speedMBits: Double): String {
        var speedMBits = speedMBits
        var speed: String
        if (speedMBits >= 1000) {
            speedMBits /= 1000
            speed = String.format("%.1fG", speedMBits)
        } else {
            speed = String.format("%.0fM", speedMBits)
        }
        return if (speed.endsWith("0G")) {
            // drops a trailing ".0" (or ",0") before the unit
            speed = speed.substring(0, speed.length - 3) + "G"
            speed
        } else {
            speed
        }
    }

    /**
     * Picks the largest unit, in the order milliseconds, seconds, minutes, hours, days, whose
     * truncated count stays below the next step (1000, 60, 60, 24). Example: 90,000 ms is 90
     * seconds, which is not below 60, so it becomes 1 minute; 3,599,999 ms gives 59 minutes. Zero
     * or negative input gives an empty string.
     */
    fun formatDuration(
            resource: Resource,
            milliseconds: Long,
            shortUnits: Boolean = false): String =
            when {
                milliseconds <= 0 -> SpeedFormatter.emptyString()
                milliseconds < 1000 -> resource.formatDurationPart(milliseconds, shortUnits, "milli")
                TimeUnit.SECONDS.convert(milliseconds, TimeUnit.MILLISECONDS).let { it < 60 } -> {
                    TimeUnit.SECONDS.convert(milliseconds, TimeUnit.MILLISECONDS).let {
                        resource.formatDurationPart(it, shortUnits, "second")
                    }
                }
                TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS).let { it < 60 } -> {
                    TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS).let {
                        resource.formatDurationPart(it, shortUnits, "minute")
                    }
                }
                TimeUnit.HOURS.convert(milliseconds, TimeUnit.MILLISECONDS).let { it < 24 } -> {
                    TimeUnit.HOURS.convert(milliseconds, TimeUnit.MILLISECONDS).let {
                        resource.formatDurationPart(it, shortUnits, "hour")
                    }
                }
                else -> {
                    TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS).let {
                        resource.formatDurationPart(it, shortUnits, "day")
                    }
                }
            }

    /**
     * Builds a resource key from the unit: "duration.<unit>.s" for short units, "duration.<unit>"
     * when the count is 1, and "duration.<unit>s" otherwise. It then puts the count and a space
     * before the looked-up text.
     */
    private fun Resource.formatDurationPart(value: Long, shortUnits: Boolean, unit: String): String =
            when {
                shortUnits -> "$value " + getSafeString("duration.$unit.s")
                value == 1L -> "$value " + getSafeString("duration.$unit")
                else -> "$value " + getSafeString("duration.${unit}s")
            }
}
