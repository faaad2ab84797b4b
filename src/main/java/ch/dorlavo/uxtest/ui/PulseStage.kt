package ch.dorlavo.uxtest.ui

import javafx.stage.Stage
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Briefly grows the stage by one pixel in each direction, then restores
 * its original size.
 */
private suspend fun Stage.pulseSize() {
    // The original size is captured first so the restore returns to it after both dimensions are
    // overwritten.
    val ow = width
    val oh = height
    // Each step waits 25 ms, so one pulse takes at least 50 ms.
    delay(25.milliseconds)
    // Example: an 800x600 stage becomes 801x601, then returns to 800x600.
    width = ow + 1
    height = oh + 1
    delay(25.milliseconds)
    width = ow
    height = oh
}
