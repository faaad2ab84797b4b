/*
 * Returns the OS language from SystemService, or null when it is absent or the lookup throws,
 * after logging a warning.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.SystemService

suspend fun AppPreloader.detectOsLanguage(): String? =
    runCatching { SystemService().getSystemLanguage()?.language }
        .onFailure { logger.warn("Couldn't detect OS language") }
        .getOrNull()
