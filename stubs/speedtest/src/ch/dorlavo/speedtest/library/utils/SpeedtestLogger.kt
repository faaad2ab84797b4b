// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils

/** A logger the program hands to the library (see [SpeedtestLoggerService]). */
interface SpeedtestLogger {
    fun fatal(message: String)
    fun fatal(message: String, throwable: Throwable)
    fun error(message: String)
    fun error(message: String, throwable: Throwable)
    fun warn(message: String)
    fun warn(message: String, throwable: Throwable)
    fun info(message: String)
    fun info(message: String, throwable: Throwable)
    fun debug(message: String)
    fun debug(message: String, throwable: Throwable)
    fun trace(message: String)
    fun trace(message: String, throwable: Throwable)
}

/** Creates the loggers the library writes to; registered as [PluginKey.SpeedtestLogger]. */
interface SpeedtestLoggerService {
    fun getLogger(clazz: Class<*>): SpeedtestLogger
    fun getLogger(name: String): SpeedtestLogger
}

/** Receives the exceptions the library handles itself; registered as [PluginKey.Report]. */
interface ReportService {
    fun sendCrashReport(throwable: Throwable, fatal: Boolean, name: String?, notes: Array<String>?)
}
