/*
 * Holds one device's id, type and lane readings, with no lanes by default.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.LaneData

data class DeviceData(val id: String, val type: String, val lanes: List<LaneData> = emptyList())
