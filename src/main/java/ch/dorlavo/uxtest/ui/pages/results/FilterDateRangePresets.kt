/*
 * Supplies the date range shortcuts for the results filter: ten presets, each pairing a translated
 * title with a function that computes its start and end dates. Each getter translates the title
 * when it runs. The dates come from the current day only when the preset's function runs. ALL
 * calls every getter once, when the object is first initialised, so its titles keep that moment's
 * locale, while reading a single property again builds a fresh preset.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.uxtest.res.translate
import com.dlsc.gemsfx.daterange.DateRange
import com.dlsc.gemsfx.daterange.DateRangePreset
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object FilterDateRangePresets: KoinComponent {
    private const val TRANSLATION_PREFIX = "results.filterDialog.timeRange"

    private val resource: Resource by inject()

    val ALL:Array<DateRangePreset> = arrayOf(
        TODAY, YESTERDAY,
        THIS_WEEK, LAST_WEEK, LAST_7_DAYS,
        THIS_MONTH, LAST_MONTH, LAST_30_DAYS,
        THIS_YEAR, LAST_YEAR
    )

    val TODAY:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.today".translate(resource)
            return DateRangePreset(title) {
                // The one-date form describes a range that starts and ends on the same day.
                DateRange(title, LocalDate.now())
            }
        }

    val YESTERDAY:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.yesterday".translate(resource)
            return DateRangePreset(title) {
                DateRange(title, LocalDate.now().minusDays(1))
            }
        }

    val THIS_WEEK:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.thisWeek".translate(resource)
            return DateRangePreset(title) {
                // Setting the locale's day-of-week field to 1 moves back to the first day of the
                // current week, which is Monday in many European locales and Sunday in the US one.
                // When the resource has no locale, the JVM default locale is used.
                val startDayOfWeek = LocalDate.now()
                    .with(WeekFields.of(resource.locale ?: Locale.getDefault()).dayOfWeek(), 1)

                // Adding six days reaches the week's last day, so the range covers seven days with
                // both ends included.
                DateRange(title, startDayOfWeek, startDayOfWeek.plusDays(6L))
            }
        }

    val LAST_WEEK:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.lastWeek".translate(resource)
            return DateRangePreset(title) {
                // Stepping back one week before the adjustment selects the previous locale-defined
                // week.
                val startDayOfWeek = LocalDate.now().minusWeeks(1)
                    .with(WeekFields.of(resource.locale ?: Locale.getDefault()).dayOfWeek(), 1)

                DateRange(title, startDayOfWeek, startDayOfWeek.plusDays(6))
            }
        }

    val LAST_7_DAYS:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.last7days".translate(resource)
            return DateRangePreset(title) {
                // The start is seven days back and the end is today, so with both ends included
                // the range spans eight calendar days, for example from day 3 through day 10 of a
                // month.
                val startDate = LocalDate.now().minusDays(7)
                DateRange(title, startDate, startDate.plusDays(7))
            }
        }

    val THIS_MONTH:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.thisMonth".translate(resource)
            return DateRangePreset(title) {
                val startDate = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())
                // lastDayOfMonth follows the month's length, giving 28, 29, 30 or 31.
                DateRange(title, startDate, startDate.with(TemporalAdjusters.lastDayOfMonth()))
            }
        }

    val LAST_MONTH:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.lastMonth".translate(resource)
            return DateRangePreset(title) {
                // The code moves back a month first and then to that month's first day, so a 31st
                // that falls before a 30-day month still lands on its 1st.
                val startDate =
                    LocalDate.now().minusMonths(1).with(TemporalAdjusters.firstDayOfMonth())
                DateRange(title, startDate, startDate.with(TemporalAdjusters.lastDayOfMonth()))
            }
        }

    val LAST_30_DAYS:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.last30days".translate(resource)
            return DateRangePreset(title) {
                val startDate = LocalDate.now().minusDays(30)
                // Same shape as LAST_7_DAYS: thirty days back through today, which gives 31 days
                // inclusive.
                DateRange(title, startDate, startDate.plusDays(30))
            }
        }

    val THIS_YEAR:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.thisYear".translate(resource)
            return DateRangePreset(title) {
                val startDate = LocalDate.now().with(TemporalAdjusters.firstDayOfYear())
                DateRange(title, startDate, startDate.with(TemporalAdjusters.lastDayOfYear()))
            }
        }

    val LAST_YEAR:DateRangePreset
        get() {
            val title = "$TRANSLATION_PREFIX.lastYear".translate(resource)
            return DateRangePreset(title) {
                val startDate =
                    LocalDate.now().minusYears(1).with(TemporalAdjusters.firstDayOfYear())
                DateRange(title, startDate, startDate.with(TemporalAdjusters.lastDayOfYear()))
            }
        }
}
