// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

import java.nio.charset.Charset

/** Finds the charset console tools write in, so their output can be decoded. */
object EncodingDetection {
    @Volatile
    internal var charset: Charset = System.getProperty("native.encoding")
        ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charset.defaultCharset()
        private set

    /** On Windows asks "chcp" for the console code page (e.g. "Active code page: 850" gives IBM850). */
    @JvmStatic
    fun initCharsetDetection() {
        if (!SystemDetection.isWindows()) return
        val out = runCommand(listOf("cmd", "/c", "chcp"), 5000) ?: error("chcp could not be run")
        val page = Regex("(\\d+)").find(out.lines.joinToString(" "))?.value ?: error("no code page in: ${out.lines}")
        charset = runCatching { Charset.forName("cp$page") }.getOrElse { Charset.forName("IBM$page") }
    }
}
