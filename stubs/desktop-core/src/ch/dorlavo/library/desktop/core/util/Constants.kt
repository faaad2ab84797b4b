// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import java.net.URL

object Constants {
    /** The library's stylesheets that every scene gets; a file missing from the class path is left out. */
    val CSS_RESOURCES: List<URL> = listOf("/ch/dorlavo/library/desktop/core/core.css")
        .mapNotNull { Constants::class.java.getResource(it) }
}
