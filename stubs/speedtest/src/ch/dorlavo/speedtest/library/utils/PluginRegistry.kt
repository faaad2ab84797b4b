// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils

/** The services the program plugs into the library. */
enum class PluginKey { SpeedtestLogger, Report, SatelliteConnectionDetection, VPNDetection, WlanInfo, PersistentCommandProcess }

/** Holds the program's services by key; the library looks them up when it needs them. */
object PluginRegistry {
    private val plugins = java.util.concurrent.ConcurrentHashMap<PluginKey, Any>()

    operator fun set(key: PluginKey, value: Any) {
        plugins[key] = value
    }

    fun get(key: PluginKey): Any? = plugins[key]
}
