/*
 * Suspends the calling coroutine for 500 milliseconds, 250 doubled, without blocking its thread.
 */
package ch.dorlavo.uxtest

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

@JvmSynthetic
suspend fun handleExitPause() {
    delay(250.milliseconds * 2)
}
