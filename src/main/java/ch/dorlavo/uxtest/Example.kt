/*
 * Prints three sample JSON payloads built from the data classes: two lists of period data, one
 * with full lane statistics and one with only vehicle counts, then a period request for two
 * devices. Timestamps come from dateTime, cut to the minute in UTC, and toIsoString, so each run
 * prints the current minute.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.speedtest.library.utils.Jackson
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.Duration.Companion.minutes

/**
 * Current UTC time with seconds and nanoseconds cleared, so 10:42:37.5 becomes 10:42:00; each call
 * reads the clock anew.
 */
fun dateTime(): LocalDateTime = LocalDateTime.now(ZoneId.of("UTC")).withNano(0).withSecond(0)

/**
 * ISO_LOCAL_DATE_TIME prints the zeroed seconds but no fraction, giving for example T10:42:00Z;
 * the Z is appended to any value, so it is accurate only for UTC times such as those from
 * dateTime.
 */
fun LocalDateTime.toIsoString(): String = format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z"

fun main() {
    val mapper = Jackson.jsonMapper(
        indentOutput = true,
        sortPropertiesAlphabetically = true,
    )

    // One period stamped one minute before the current minute with the duration 1.minutes, which
    // Kotlin renders as PT1M, holding two devices whose lanes carry direction, speed percentiles
    // and ten per-class vehicle counts.
    val example1 = listOf(
        PeriodData(
            dateTime().minusMinutes(1).toIsoString(),
            1.minutes.toIsoString(),
            listOf(
                DeviceData(
                    id = "1",
                    type = "M720",
                    lanes = listOf(
                        LaneData(
                            lane = "1",
                            direction = "northeastern",
                            avgSpeedKph = 31.0,
                            p15SpeedKph = 40.0,
                            p50SpeedKph = 31.2,
                            p85SpeedKph = 31.0,
                            numVehicles = 22,
                            numVehiclesByClass = listOf(0, 0, 10, 0, 0, 0, 5, 5, 0, 2),
                            valid = true
                        ),
                        LaneData(
                            lane = "2",
                            direction = "southwestern",
                            avgSpeedKph = 30.0,
                            p15SpeedKph = 35.0,
                            p50SpeedKph = 30.5,
                            p85SpeedKph = 30.0,
                            numVehicles = 10,
                            numVehiclesByClass = listOf(0, 0, 0, 4, 0, 3, 0, 1, 0, 2),
                            valid = true
                        )
                    )
                ),
                DeviceData(
                    id = "2",
                    type = "ThermiCam",
                    lanes = listOf(
                        LaneData(
                            lane = "1",
                            direction = "northern",
                            avgSpeedKph = 55.0,
                            p15SpeedKph = 58.0,
                            p50SpeedKph = 56.0,
                            p85SpeedKph = 55.0,
                            numVehicles = 40,
                            numVehiclesByClass = listOf(2, 3, 10, 5, 5, 0, 5, 5, 8, 2),
                            valid = true
                        )
                    )
                )
            )
        )
    )
    // Serialization and printing use the same mapper for all three examples.
    val request1 = mapper.writeValueAsString(example1)
    println(request1)
    println("\n===============================\n")

    // Same period shape with one device, but lane direction, speeds and class counts are null,
    // leaving only lane, vehicle count and validity.
    val example2 = listOf(
        PeriodData(
            dateTime().minusMinutes(1).toIsoString(),
            1.minutes.toIsoString(),
            listOf(
                DeviceData(
                    id = "1",
                    type = "M720",
                    lanes = listOf(
                        LaneData(
                            lane = "1",
                            direction = null,
                            avgSpeedKph = null,
                            p15SpeedKph = null,
                            p50SpeedKph = null,
                            p85SpeedKph = null,
                            numVehicles = 22,
                            numVehiclesByClass = null,
                            valid = true
                        ),
                        LaneData(
                            lane = "2",
                            direction = null,
                            avgSpeedKph = null,
                            p15SpeedKph = null,
                            p50SpeedKph = null,
                            p85SpeedKph = null,
                            numVehicles = 10,
                            numVehiclesByClass = null,
                            valid = true
                        )
                    )
                )
            )
        )
    )
    val request2 = mapper.writeValueAsString(example2)
    println(request2)
    println("\n===============================\n")

    // Request built from two timestamps, one minute before the current minute and the current
    // minute, plus device ids; since dateTime is called twice, a minute boundary passing between
    // the calls would put them two minutes apart.
    val example3 = PeriodRequest(
        dateTime().minusMinutes(1).toIsoString(),
        dateTime().toIsoString(),
        deviceIds = listOf("1", "2")
    )
    // Printed last, with no separator after it.
    val request3 = mapper.writeValueAsString(example3)
    println(request3)
}
