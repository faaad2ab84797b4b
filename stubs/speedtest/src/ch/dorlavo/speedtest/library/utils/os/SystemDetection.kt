// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

import java.nio.charset.Charset
import java.util.Locale

/** The operating system the program runs on, from the JVM's system properties. */
object SystemDetection {
    private val osName = System.getProperty("os.name", "")

    @get:JvmName("isWindowsValue")
    val isWindows: Boolean = osName.startsWith("Windows", ignoreCase = true)

    @get:JvmName("isMacValue")
    val isMac: Boolean = osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true)

    @JvmStatic
    fun isWindows() = isWindows

    @JvmStatic
    fun isMac() = isMac

    /** Linux and the other Unix systems apart from macOS. */
    @JvmStatic
    fun isUnix() = !isWindows && !isMac

    @get:JvmName("systemNameValue")
    val systemName: String get() = osName

    @get:JvmName("systemArchitectureValue")
    val systemArchitecture: String get() = System.getProperty("os.arch", "")

    @get:JvmName("systemVersionValue")
    val systemVersion: String get() = System.getProperty("os.version", "")

    @JvmStatic
    fun getSystemName() = systemName

    @JvmStatic
    fun getSystemArchitecture() = systemArchitecture

    @JvmStatic
    fun getSystemVersion() = systemVersion

    /** The language of the user's locale as an IETF tag (e.g. "de-CH"), null if unset. */
    @JvmStatic
    fun getSystemLanguage(): String? = Locale.getDefault().toLanguageTag().takeIf { it != "und" }

    /** The charset console tools write in (see EncodingDetection). */
    internal fun consoleCharset(): Charset = EncodingDetection.charset
}
