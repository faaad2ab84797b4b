package ch.dorlavo.performanceapplet.fx.util;

import java.util.Locale;

/**
 * Static helpers only. The default locale sets the grouping and decimal separators, so the output
 * differs between machines.
 */
public class TimeFormatter {

    private static final String SECOND = "s";
    private static final String MILLISECOND = "ms";
    private static final String MICROSECOND = "\u00B5s";
    private static final String NANOSECOND = "ns";
    private static final String SPEED_FORMAT = "%,d %s";
    private static final String SPEED_FORMAT_1 = "%,.1f %s";

    /**
     * Unit indexes, from the largest unit (0) to the smallest (3). An upper limit names the
     * largest unit a result may use.
     */
    public static final int LIMIT_SECOND = 0;
    public static final int LIMIT_mSECOND = 1;
    public static final int LIMIT_muSECOND = 2;
    public static final int LIMIT_nSECOND = 3;

    private TimeFormatter() {
        // Nothing
    }

    /**
     * Format time provided in milis to a human readable string
     *
     * @deprecated
     */
    @Deprecated
    public static String formatTimeDeleteIt(long mseconds, int upperLimit) {
        long time = mseconds;
        double timeD = mseconds;

        // A limit outside 0..3 becomes -1, meaning no cap.
        int limit = -1;
        if (upperLimit <= 3 && upperLimit >= 0) {
            limit = upperLimit;
        }

        // Zero and negative inputs give the "--" placeholder.
        if (time <= 0) {
            return emptyString();
        }
        if (LIMIT_mSECOND != limit && time >= 1000) {
            time /= 1000;
            timeD /= 1000d;
            if (LIMIT_SECOND != limit && time >= 1000) {
                return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, SECOND);
            } else {
                return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, SECOND);
            }
        } else {
            return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, MILLISECOND);

        }
    }

    /**
     * Format time provided in milis to a human readable string
     *
     * @param mseconds
     * @return formatted time
     * @deprecated
     */
    @Deprecated
    public static String formatTimeDeleteIt(long mseconds) {
        return formatTimeDeleteIt(mseconds, -1);
    }

    /**
     * Format time provided in nanos to a human readable string
     *
     * @param nseconds
     * @param upperLimit
     *            the unit the output is not allowed to overcome
     * @return formatted time
     */
    public static String formatTime(long nseconds, int upperLimit) {
        long time = nseconds;
        double timeD = nseconds;

        // A limit outside 0..3 becomes -1, meaning no cap.
        int limit = -1;
        if (upperLimit <= 3 && upperLimit >= 0) {
            limit = upperLimit;
        }

        // Zero and negative inputs give the "--" placeholder.
        if (time <= 0) {
            return emptyString();
        }
        // The move to a larger unit checks the truncated long, but the double is what gets
        // printed. For example, 1,500,000 ns gives "1.5 ms". With LIMIT_muSECOND it gives "1,500.0
        // µs".
        if (LIMIT_nSECOND != limit && time >= 1000) {
            time /= 1000;
            timeD /= 1000d;
            if (LIMIT_muSECOND != limit && time >= 1000) {
                time /= 1000;
                timeD /= 1000d;
                if (LIMIT_mSECOND != limit && time >= 1000) { // 1000 ms
                    time /= 1000;
                    timeD /= 1000d;
                    // Seconds is the largest unit, so 4,000 s still prints as "4,000.0 s".
                    if (LIMIT_SECOND != limit && time >= 1000) { // 1000 s
                        return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, SECOND);
                    } else {
                        return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, SECOND);
                    }
                } else {
                    return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, MILLISECOND);
                }
            } else {
                return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, MICROSECOND);
            }
        } else {
            return String.format(Locale.getDefault(), SPEED_FORMAT_1, timeD, NANOSECOND);
        }
    }

    /**
     * Formats a time in nano with the given format
     *
     * @param timeInNano
     * @param timeUnit
     * @return formatted time string
     */
    public static String formatTimeExact(long timeInNano, int timeUnit) {
        // The unit is fixed, with no scaling and no placeholder for non-positive input. For
        // example, 1,234,567 ns with LIMIT_mSECOND gives "1.2 ms". An unknown unit falls back to
        // automatic scaling.
        switch (timeUnit) {
        case LIMIT_SECOND:
            return String.format(Locale.getDefault(), SPEED_FORMAT_1, (double) timeInNano / (1000 * 1000 * 1000d), SECOND);
        case LIMIT_mSECOND:
            return String.format(Locale.getDefault(), SPEED_FORMAT_1, (double) timeInNano / (1000 * 1000d), MILLISECOND);
        case LIMIT_muSECOND:
            return String.format(Locale.getDefault(), SPEED_FORMAT_1, (double) timeInNano / 1000d, MICROSECOND);
        case LIMIT_nSECOND:
            return String.format(Locale.getDefault(), SPEED_FORMAT_1, (double) timeInNano, NANOSECOND);
        default:
            return formatTime(timeInNano);
        }
    }

    /**
     * Format time provided in nanos to a human readable string
     *
     * @param nSeconds
     * @return formatted time
     */
    public static String formatTime(long nSeconds) {
        return formatTime(nSeconds, -1);
    }

    /**
     * @return placeholder for an invalid value
     */
    public static String emptyString() {
        return "--";
    }
}
