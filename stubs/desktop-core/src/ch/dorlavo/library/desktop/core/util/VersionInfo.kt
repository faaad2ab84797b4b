// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import java.time.LocalDate
import java.time.temporal.TemporalAccessor
import java.util.Locale
import java.util.Properties
import kotlin.reflect.KClass

/**
 * The version of the program, read from the properties file [resourcePath] next to [anchor] on the class path.
 * Keys: `app.version` (required), `app.revision`, `app.serverRevision`, `app.name`, `app.platform`,
 * `app.devMode` (true/false), `app.locale` (language tag), `app.releaseDate` (yyyy-MM-dd).
 */
class VersionInfo(anchor: KClass<*>, resourcePath: String) {
    val data: VersionInfoData

    init {
        val properties = Properties()
        val stream = anchor.java.getResourceAsStream(resourcePath)
            ?: throw IllegalStateException("Version info $resourcePath not found on the class path")
        stream.reader(Charsets.UTF_8).use { properties.load(it) }
        fun value(key: String) = properties.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
        data = VersionInfoData(
            appVersion = value("app.version") ?: throw IllegalStateException("No app.version in $resourcePath"),
            appRevision = value("app.revision"),
            appServerRevision = value("app.serverRevision"),
            appName = value("app.name"),
            appPlatform = value("app.platform") ?: getOS().name.lowercase(Locale.ROOT),
            appDevMode = value("app.devMode").toBoolean(),
            appLocale = value("app.locale")?.let { Locale.forLanguageTag(it) },
            appReleaseDate = value("app.releaseDate")?.let { LocalDate.parse(it) },
        )
    }
}

data class VersionInfoData(
    val appVersion: String,
    val appRevision: String?,
    val appServerRevision: String?,
    val appName: String?,
    val appPlatform: String,
    val appDevMode: Boolean,
    val appLocale: Locale?,
    val appReleaseDate: TemporalAccessor?,
) {
    /** e.g. `2.3.0 #1234`, with the release name `2.3.0 #1234 "Name"` and the platform `... (linux)`. */
    fun appVersionString(withName: Boolean, withPlatform: Boolean): String = buildString {
        append(appVersion)
        appRevision?.let { append(" #").append(it) }
        if (withName && appName != null) append(" \"").append(appName).append('"')
        if (withPlatform) append(" (").append(appPlatform).append(')')
    }

    /** The client revision, the server revision, or both as `client/server`. */
    fun appRevisionString(includeClient: Boolean, includeServer: Boolean): String =
        listOfNotNull(appRevision.takeIf { includeClient }, appServerRevision.takeIf { includeServer }).joinToString("/")
}
