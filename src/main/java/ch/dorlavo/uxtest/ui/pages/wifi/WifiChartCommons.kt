/*
 * Holds the defaults for the chart and its axes. The legend is hidden and the preferred height is
 * 640. Both axes start at 0 and have no animation or auto-ranging, so their ranges change only
 * when code sets them. The y-axis ticks fall every 5 units, and the x-axis ticks every 1 unit.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

internal const val CHART_DEFAULT_LEGEND_VISIBLE = false

internal const val CHART_DEFAULT_PREFERRED_HEIGHT = 640.0

internal const val CHART_DEFAULT_X_AXIS_LOWER_BOUNDS = 0.0
internal const val CHART_DEFAULT_X_AXIS_TICK_UNIT = 1.0
internal const val CHART_DEFAULT_X_AXIS_TICK_LENGTH = 5.0
internal const val CHART_DEFAULT_X_AXIS_MINOR_TICK_VISIBLE = false
internal const val CHART_DEFAULT_X_AXIS_ANIMATED = false
internal const val CHART_DEFAULT_X_AXIS_AUTO_RANGING = false

internal const val CHART_DEFAULT_Y_AXIS_LOWER_BOUNDS = 0.0
internal const val CHART_DEFAULT_Y_AXIS_TICK_UNIT = 5.0
internal const val CHART_DEFAULT_Y_AXIS_TICK_LENGTH = 5.0
internal const val CHART_DEFAULT_Y_AXIS_TICK_LABELS_VISILBE = true
internal const val CHART_DEFAULT_Y_AXIS_MINOR_TICK_VISIBLE = false
internal const val CHART_DEFAULT_Y_AXIS_ANIMATED = false
internal const val CHART_DEFAULT_Y_AXIS_AUTO_RANGING = false
