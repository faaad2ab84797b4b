/*
 * Lists the filter categories and maps each one to the page that edits it within a shared
 * FilterParameters instance; four categories reuse the list page and two the radio-box page.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.measurement.MeasurementType

enum class FilterPage {
    SERIES,
    TIME_RANGE,
    CONNECTION,
    SUCCESS,
    SECURE,
    REFERENCE_SYSTEM,
    IP_ADDRESS_TYPE,
    LIMIT;

    /**
     * A new page is built on each call; only LIMIT also gets filterFor, and list pages receive the
     * matching list from filter.
     */
    fun getUI(filterFor: MeasurementType, filter: FilterParameters): AbstractFilterPage {
        return when (this) {
            SERIES -> ListFilterPage(filter, this, filter.series)
            TIME_RANGE -> TimeRangeFilterPage(filter, this)
            CONNECTION -> ListFilterPage(filter, this, filter.connection)
            SUCCESS -> RadioBoxFilterPage(filter, this)
            SECURE -> RadioBoxFilterPage(filter, this)
            REFERENCE_SYSTEM -> ListFilterPage(filter, this, filter.referenceSystems)
            IP_ADDRESS_TYPE -> ListFilterPage(filter, this, filter.ipAddressTypes)
            LIMIT -> LimitFilterPage(filterFor, filter, this)
        }
    }
}
