/*
 * Holds string constants in one object, grouped by blank lines: user and test identifiers,
 * connection details, measurement and app settings, language and home URL, the selected server and
 * agreement state, window geometry and visibility, app version and theme, an import flag, and
 * debug flags. Because they are const val, each value is inlined into callers at compile time.
 */
package ch.dorlavo.uxtest.utils

object Preferences {
    const val userId = "UserId"
    const val performanceSeriesId = "SeriesId"
    const val performanceTestId = "TestId"

    const val connectionType = "ConnectionType"
    const val connectionSpeed = "ConnectionSpeed"
    const val connectedVia = "ConnectionVia"
    const val connectionTypeConfirmed = "ConnectionTypeConfirmed"

    /**
     * Keys in this group share the "settings." prefix, while the identifier and connection keys
     * above carry none. Callers receive the value string, not the Kotlin name.
     */
    const val streamsDown = "settings.down"
    const val streamsUp = "settings.up"
    const val bufferSize = "settings.buffersize"
    const val measurementDuration = "settings.duration"
    const val pingCount = "settings.pingCount"
    const val multiMeasurementActive = "settings.multi.bool"
    const val multiMeasurementSetup = "settings.multi.value"
    const val multiMeasurementMode = "settings.multi-mode"
    const val autostartActive = "settings.autostart"
    const val USE_LOCATION = "settings.location"
    const val tlsActive = "settings.https"
    const val openLinksInExternalBrowser = "desktop.bool.openLinkInExternalBrowser"
    const val automaticServerSelection = "settings.automatic.server"
    const val serverSelectionFilter = "settings.toggle.server"
    const val filterPerformance = "settings.filter.performance"
    const val filterBufferBloat = "settings.filter.bufferBloat"

    const val language = "Language"
    const val homeUrl = "HomeUrl"

    const val selectedServer = "settings.selected-server"
    const val LICENSE_AGREEMEN_ACCEEPTED = "isAgreementAccepted"
    const val accessInfo = "AccessInfo"

    const val ALLOW_SIGNED_POWERSHELL_SCRIPTS = "settings.win.allowSignedPowershellScripts"

    /**
     * Window state is split into separate maximized, size and position entries, so each one is
     * read and written under its own name.
     */
    const val windowMaximized = "window.maximized"
    const val windowWidth = "window.width"
    const val windowHeight = "window.height"
    const val windowPositionX = "window.pos.x"
    const val windowPositionY = "window.pos.y"
    const val menuVisible = "menu.is-visible"
    const val showTrayMenu = "app.showTrayMenu"

    const val lastVersion = "app.lastVersion"
    const val HIDE_RATINGS_MESSAGE_TS = "app.hide.ratings.ts"
    const val APP_SELECTED_THEME = "app.selectedTheme"

    const val imported = "result.isImported"

    /**
     * The three debug entries share the "debug." prefix, which keeps them apart from the settings
     * and app groups.
     */
    const val DEBUG_SILENCE_RECURRING_ISSUES = "debug.silence-recurring-issues"
    const val DEBUF_PREFERENCE_MIGRATION_FAILURES = "debug.pref-migration-failures"
    const val DEBUG_DB_MIGRATION_FAILURES = "debug.db-migration-failures"
}
