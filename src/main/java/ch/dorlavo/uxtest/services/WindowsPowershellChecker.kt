package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.infoLog
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks PowerShell presence on Windows and reports a missing PowerShell to analytics.
 */
object WindowsPowershellChecker {
    private val logger by lazy { createLogger() }

    /**
     * @return true if PowerShell is missing on Windows
     */
    fun isPowershellMissing(): Boolean {
        // This check has three outcomes, and only false counts as missing.
        val powershellPresent = PersistentCommandProcess.checkPowerShellPresence()
        when (powershellPresent) {
            null -> {
                // PowerShell is not required on this system
                logger.debugLog { "PowerShell is not required on this system." }
                return false
            }

            true -> {
                logger.debugLog { "PowerShell is present on this Windows system." }
                return false
            }

            false -> {
                logger.infoLog { "PowerShell is not present on this Windows system. Showing message." }
                // The analytics send runs in a new coroutine that is never awaited, so this
                // returns at once. The result is true whether or not the send finishes, and every
                // call that finds PowerShell missing sends again.
                CoroutineScope(Dispatchers.Default).launch {
                    AnalyticsService.APP_POWERSHELL_MISSING.send()
                }
                return true
            }
        }
    }
}
