package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.uxtest.model.AppData
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Waits 250 ms, then fires a window close event on the overlay of the
 * injected [AppData], if there is one.
 */
internal suspend fun restartAppAfterDelay() {
    // This is a suspending delay, so cancelling the coroutine here skips the close.
    delay(250.milliseconds)

    val appData = RestartAppInjectLazy().value as AppData
    val overlay = appData.overlay
    // Without an overlay nothing is closed and the function just returns.
    if (overlay != null)
        fireWindowCloseEvent(overlay)
}
