/*
 * Holds one chart's x-axis range, its frequency span in MHz, a filter over Long values and a
 * number formatter.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

data class ChannelBounds(
    val lowerXAxisBound: Double,
    val upperXAxisBounds: Double,
    val lowerFrequencyMhz: Int,
    val upperFrequencyMhz: Int,
    val filter: (Long) -> Boolean,
    val formatter: (Number) -> String
)
