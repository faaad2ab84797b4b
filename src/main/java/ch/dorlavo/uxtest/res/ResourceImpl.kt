/*
 * Serves app strings by layering an optional per-user override file over the bundled English
 * strings. Every getter asks getOverrideString first, which lazily runs getOverrideResource once
 * to load the file. When the override has no value, fails, or cannot be parsed, the getter falls
 * back to BaseResource. Loading the file may also send analytics, raise Log4j levels and set the
 * forced-update flag on AppReady.
 */
package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.res.BaseResource
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.services.AnalyticsService
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.core.LoggerContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

val simpleResource: Resource
    get() = SimpleResourceImpl

/**
 * Each call builds a new instance, and each instance repeats its own one-time override lookup; the
 * flags only control logging of file contents and analytics.
 */
fun createResource(logProperties: Boolean = true, sendAnalytics: Boolean = true): Resource {
	return ResourceImpl(logProperties, sendAnalytics)
}

val resource: Resource by lazy {
	createResource()
}


private class ResourceImpl(
    private val logProperties: Boolean = true,
    private val sendAnalytics: Boolean = true,
) : BaseResource(
    bundle = "ch.dorlavo.performanceapplet.fx.res",
    name = "strings",
    locale = Locale.ENGLISH,
    defaultCountry = "CH",
    mocked = object : KoinComponent {
        /**
         * Resolved during construction, so VersionInfoData must already be available from Koin; a
         * null appLocale passes mocked as true.
         */
        val value: VersionInfoData by inject()
    }.value.appLocale == null
), KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }
    // Resolved on first use, which only happens when an override file exists.
    private val appReady: AppReady by inject()

    // Limits the file-system check to one attempt per instance; after that, a missing file yields
    // null without looking again.
    private var tryAgain: Boolean = true
    private var oRes: OverrideResourceImpl? = null
    private fun getOverrideResource(): OverrideResourceImpl? {
        if (oRes != null) return oRes
        if (!tryAgain) return null
        // Cleared before any work, so a failure below, such as an unreadable file, is not retried;
        // the exception reaches getOverrideString and becomes null.
        tryAgain = false

        val userHome = System.getProperty("user.home")
        if (userHome.isNullOrEmpty()) {
            logger.error("Could not determine the current user's home!")
            return oRes
        }
        // For example, home /home/u gives /home/u/.dorlavo/performance/override.properties; the
        // directory keeps its trailing slash.
        val path = "$userHome/.dorlavo/performance/"
        val file = path + "override.properties"
        val kPath = Paths.get(file)
        if (Files.isRegularFile(kPath)) {
            val lines = Files.readAllLines(kPath, StandardCharsets.UTF_8)
            val linesString = lines.joinToString("\n")
            if (logProperties)
                logger.warn("We are about to override properties from $file:\n$linesString")
            else logger.warn("We are about to override properties from $file")

            // Cached before analytics and log changes, so if a later step throws, later lookups
            // still use this override.
            oRes = OverrideResourceImpl(path = path, "override")
            // from now on, getOverrideString will be able to return values from the override
            if (sendAnalytics)
                AnalyticsService.APP_OVERRIDES_PRESENT.send()

            var advancedLog = false
            var fullLog = false
            var forceUpdate = false
            // Matches whole lines exactly, so 'log.full = true' or 'log.full=TRUE' leaves the flag
            // off; one matching line is enough.
            for (l in lines) {
                advancedLog = advancedLog || (l == "log.advanced=true")
                fullLog = fullLog || (l == "log.full=true")
                forceUpdate = forceUpdate || (l == "force.updateDialog=true")
            }
            // With both flags set, full logging wins and the level is TRACE.
            val level = when {
                fullLog -> Level.TRACE
                advancedLog -> Level.DEBUG
                else -> null
            }
            if (level != null) {
                logger.warn("Overriding Log-Level, setting it to '${level.name()}'!")
                // Log4J 2
                val context = LogManager.getContext(false) as? LoggerContext
                val configuration = context?.configuration
                if (configuration != null) {
                    // When no exact entry exists, getLoggerConfig returns the closest configured
                    // ancestor, up to the root, so the level lands on that config.
                    configuration.getLoggerConfig("ch.dorlavo.uxtest").level = level
                    configuration.getLoggerConfig("ch.dorlavo.performanceapplet").level = level
                    configuration.getLoggerConfig("ch.dorlavo.library.desktop.core").level = level
                    configuration.getLoggerConfig("ch.dorlavo.speedtest.library").level = level
                    configuration.getLoggerConfig("ch.dorlavo.speedtest.irtt").level = level
                }
                // Apply the new configuration
                context?.updateLoggers()
            }

            if (forceUpdate) {
                logger.warn("Forcing the Update dialog to be shown.")
            }
            // Written whenever the file exists, so a file without the line sets the flag to false.
            appReady.forceUpdate = forceUpdate
        }
        return oRes
    }

    // Any exception from loading or lookup yields null, which each caller treats as the cue to use
    // the base resource; each hit is logged at warn level.
    private fun getOverrideString(key: String): String? {
        try {
            val res = getOverrideResource()
            val str = res?.getString(key)
            if (str != null) logger.warn("Using overridden property: $key = $str")
            return str
        } catch (e: Exception) {
            // fall back to the base resource
        }
        return null
    }

    // The override resource applies the arguments itself; a missing key or a failure gives null,
    // and the base resource formats instead.
    private fun getOverrideString(key: String, vararg args: Any): String? {
        try {
            val res = getOverrideResource()
            val str = res?.getString(key, *args)
            if (str != null) logger.warn("Using overridden property: $key = $str with arguments: ${args.joinToString(", ")}")
            return str
        } catch (e: Exception) {
            // fall back to the base resource
        }
        return null
    }

    override fun getSafeString(key: String) = getOverrideString(key) ?: super.getSafeString(key)

    // The requested locale is ignored for overrides, so an overridden key gives the same text for
    // every locale.
    override fun getSafeString(locale: Locale, key: String) = getOverrideString(key) ?: super.getSafeString(locale, key)

    override fun getSafeString(key: String, vararg args: Any) =
        getOverrideString(key, *args) ?: super.getSafeString(key, *args)

    override fun getSafeString(locale: Locale, key: String, vararg args: Any) =
        getOverrideString(key, *args) ?: super.getSafeString(locale, key, *args)

    override fun getString(key: String) = getOverrideString(key) ?: super.getString(key)

    override fun getString(key: String, vararg args: Any) = getOverrideString(key, *args) ?: super.getString(key, *args)

    // Trimming drops spaces and control characters; toBooleanStrictOrNull accepts only exact
    // 'true' or 'false', so ' TRUE ' falls back to the base value.
    override fun getBoolean(key: String) =
        getOverrideString(key)?.trim { it <= ' ' }?.toBooleanStrictOrNull() ?: super.getBoolean(key)

    override fun getBoolean(key: String, defaultValue: Boolean?) =
        getOverrideString(key)?.trim { it <= ' ' }?.toBooleanStrictOrNull() ?: super.getBoolean(key, defaultValue)

    // An override that is not a valid Int, for example '4.2', falls back silently to the base
    // value.
    override fun getInteger(key: String) =
        getOverrideString(key)?.trim { it <= ' ' }?.toIntOrNull() ?: super.getInteger(key)

    override fun getInteger(key: String, defaultValue: Int?) =
        getOverrideString(key)?.trim { it <= ' ' }?.toIntOrNull() ?: super.getInteger(key, defaultValue)

    override fun getLong(key: String) =
        getOverrideString(key)?.trim { it <= ' ' }?.toLongOrNull() ?: super.getLong(key)

    override fun getLong(key: String, defaultValue: Long?) =
        getOverrideString(key)?.trim { it <= ' ' }?.toLongOrNull() ?: super.getLong(key, defaultValue)

    override fun getDouble(key: String) =
        getOverrideString(key)?.trim { it <= ' ' }?.toDoubleOrNull() ?: super.getDouble(key)

    override fun getDouble(key: String, defaultValue: Double?) =
        getOverrideString(key)?.trim { it <= ' ' }?.toDoubleOrNull() ?: super.getDouble(key, defaultValue)

}
