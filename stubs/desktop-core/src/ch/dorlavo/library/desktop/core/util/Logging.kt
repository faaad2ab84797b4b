// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import kotlinx.coroutines.CoroutineExceptionHandler
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** Logger named after the class of [obj]. */
fun createLogger(obj: Any): Logger = LogManager.getLogger(obj.javaClass)

/** Logger named after the receiver's type: `createLogger()` inside a class, `x.createLogger()`, `createLogger<T>()`. */
@JvmName("createLoggerFor")
inline fun <reified T : Any> T.createLogger(): Logger = LogManager.getLogger(T::class.java)

fun namedLogger(name: String): Logger = LogManager.getLogger(name)

@JvmName("namedLoggerOf")
fun String.namedLogger(): Logger = LogManager.getLogger(this)

/** Shared logger for top-level helpers that have no class of their own. */
object WithLogger {
    val logger: Logger by lazy { LogManager.getLogger("ch.dorlavo.library.desktop.core.util.WithLogger") }
}

/** Logs exceptions that escape a coroutine to [logger]. */
fun exceptionHandler(logger: Logger): CoroutineExceptionHandler =
    CoroutineExceptionHandler { context, e -> logger.error("Uncaught exception in coroutine $context", e) }

// Lazy log helpers: the message is only built when the level is enabled.

fun Logger.traceLog(msg: String) = trace(msg)
fun Logger.traceLog(sup: () -> String) { if (isTraceEnabled) trace(sup()) }
fun Logger.traceLog(e: Throwable, sup: () -> String) { if (isTraceEnabled) trace(sup(), e) }

fun Logger.debugLog(msg: String) = debug(msg)
fun Logger.debugLog(sup: () -> String) { if (isDebugEnabled) debug(sup()) }
fun Logger.debugLog(e: Throwable, sup: () -> String) { if (isDebugEnabled) debug(sup(), e) }

fun Logger.infoLog(msg: String) = info(msg)
fun Logger.infoLog(sup: () -> String) { if (isInfoEnabled) info(sup()) }
fun Logger.infoLog(e: Throwable, sup: () -> String) { if (isInfoEnabled) info(sup(), e) }

fun Logger.warnLog(msg: String) = warn(msg)
fun Logger.warnLog(sup: () -> String) { if (isWarnEnabled) warn(sup()) }
fun Logger.warnLog(e: Throwable, sup: () -> String) { if (isWarnEnabled) warn(sup(), e) }

fun Logger.errorLog(msg: String) = error(msg)
fun Logger.errorLog(sup: () -> String) { if (isErrorEnabled) error(sup()) }
fun Logger.errorLog(e: Throwable, sup: () -> String) { if (isErrorEnabled) error(sup(), e) }
