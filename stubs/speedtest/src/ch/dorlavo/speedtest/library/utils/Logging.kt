// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** A log4j logger named after [owner]: a name, a class, or the class of an object (a companion counts as its outer class). */
fun createLogger(owner: Any): Logger = when (owner) {
    is String -> LogManager.getLogger(owner)
    is Class<*> -> LogManager.getLogger(owner.enclosingClass?.takeIf { owner.simpleName == "Companion" } ?: owner)
    else -> createLogger(owner.javaClass)
}

/** A log4j logger named after the receiver's class. */
@JvmName("createLoggerFor")
fun Any.createLogger(): Logger = createLogger(this)

fun namedLogger(name: String): Logger = LogManager.getLogger(name)

/** Hands an exception the library handled to the program's [ReportService], if one is registered. */
internal fun report(throwable: Throwable, name: String?) {
    (PluginRegistry.get(PluginKey.Report) as? ReportService)?.let {
        runCatching { it.sendCrashReport(throwable, false, name, null) }
    }
}
