/*
 * Converts a Long to decimal text and back, so parsing "12" gives 12, while empty, non-numeric or
 * out-of-range text throws NumberFormatException.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import javafx.util.StringConverter

internal class LongStringConverter : StringConverter<Long>() {
    override fun toString(value: Long): String = value.toString()
    override fun fromString(value: String): Long = value.toLong()
}
