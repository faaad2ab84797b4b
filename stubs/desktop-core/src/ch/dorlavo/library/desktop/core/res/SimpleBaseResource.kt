// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.res), written from its callers in this program.
package ch.dorlavo.library.desktop.core.res

import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import java.util.Properties

/**
 * A [Resource] of the properties file [baseName] in [bundlePath]: a class-path folder (slash notation) when
 * [classPath] is true, else a folder of the file system, read once as UTF-8 (`<bundlePath>/<baseName>.properties`).
 */
open class SimpleBaseResource(
    bundlePath: String,
    baseName: String,
    defaultLocale: Locale,
    private val classPath: Boolean = true,
) : BaseResource(bundlePath.trim('/').replace('/', '.'), baseName, defaultLocale) {
    private val file by lazy {
        Properties().apply {
            Files.newBufferedReader(Paths.get(bundlePath, "$baseName.properties"), Charsets.UTF_8).use { load(it) }
        }
    }

    override fun lookup(locale: Locale, key: String): String? =
        if (classPath) super.lookup(locale, key) else file.getProperty(key)
}
