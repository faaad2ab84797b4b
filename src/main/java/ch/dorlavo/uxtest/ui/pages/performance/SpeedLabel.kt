/*
 * Formats a speed for display, showing "--" for any value below 1.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.uxtest.utils.SpeedFormatter

private fun speedLabel(speed: Long): String {
    return if (speed < 1L) {
        "--"
    } else {
        SpeedFormatter.formatSpeed(speed)
    }
}
