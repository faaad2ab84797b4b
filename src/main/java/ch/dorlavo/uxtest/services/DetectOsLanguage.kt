package ch.dorlavo.uxtest.services

// Yields null when the OS language can't be determined.
suspend fun SettingsService.getOsLanguage(): String? =
    runCatching {
        // A missing language returns null silently; only a thrown failure logs.
        SystemService().getSystemLanguage()?.language
    }.onFailure {
        logger.warn("Couldn't detect OS language")
    }.getOrNull()
