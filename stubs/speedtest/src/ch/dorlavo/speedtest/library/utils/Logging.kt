// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.message.ParameterizedMessage

/** A log4j logger named after [owner]: a name, a class, or the class of an object (a companion counts as its outer class). */
fun createLogger(owner: Any): Logger = LogManager.getLogger(loggerName(owner))

private fun loggerName(owner: Any): String = when (owner) {
    is String -> owner
    is Class<*> -> (owner.enclosingClass?.takeIf { owner.simpleName == "Companion" } ?: owner).name
    else -> loggerName(owner.javaClass)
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

/**
 * The library's own logging: through the program's [SpeedtestLoggerService] when one is registered
 * (PluginKey.SpeedtestLogger), else through the logger class named by the system property
 * "ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface" (made with its (Object) constructor), else log4j.
 * Messages take log4j's "{}" placeholders.
 */
internal class LibraryLogger(owner: Any) {
    private val name = loggerName(owner)
    private var service: SpeedtestLoggerService? = null
    private var delegate: SpeedtestLogger? = null
    private val reflected: SpeedtestLogger? by lazy {
        System.getProperty("ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface")?.let { cls ->
            runCatching { Class.forName(cls).getConstructor(Any::class.java).newInstance(name) as SpeedtestLogger }.getOrNull()
        }
    }
    private val log4j by lazy { LogManager.getLogger(name) }

    private fun target(): SpeedtestLogger? = synchronized(this) {
        val registered = PluginRegistry.get(PluginKey.SpeedtestLogger) as? SpeedtestLoggerService ?: return reflected
        if (registered !== service) {
            service = registered
            delegate = registered.getLogger(name)
        }
        delegate
    }

    private fun format(message: String, args: Array<out Any?>) = ParameterizedMessage.format(message, args)

    fun debug(message: String, vararg args: Any?) {
        target()?.debug(format(message, args)) ?: log4j.debug(message, *args)
    }

    fun info(message: String, vararg args: Any?) {
        target()?.info(format(message, args)) ?: log4j.info(message, *args)
    }

    fun warn(message: String, vararg args: Any?) {
        target()?.warn(format(message, args)) ?: log4j.warn(message, *args)
    }

    /** Logs and hands the exception to the program's [ReportService]. */
    fun warn(message: String, throwable: Throwable) {
        target()?.warn(message, throwable) ?: log4j.warn(message, throwable)
        report(throwable, message)
    }
}
