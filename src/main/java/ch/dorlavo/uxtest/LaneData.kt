/*
 * Holds one lane's traffic data: direction, speed figures in km/h, vehicle counts and a validity
 * flag.
 */
package ch.dorlavo.uxtest

data class LaneData(
  val lane: String,
  val direction: String? = null,
  val avgSpeedKph: Double? = null,
  val p15SpeedKph: Double? = null,
  val p50SpeedKph: Double? = null,
  val p85SpeedKph: Double? = null,
  val numVehicles: Int = 0,
  val numVehiclesByClass: List<Int>? = null,
  val valid: Boolean = true,
)
