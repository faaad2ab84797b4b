/*
 * Scans the program's sources under src/main/java with regexes that find string literals passed to
 * lookup calls, then checks each key against the bundle from createResource. BeforeAll starts Koin
 * with only the VersionInfo data. It also sets user.home to an empty temp folder, so no override
 * file changes what the bundle holds.
 */
package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.util.VersionInfo
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Every key that the program looks up by a literal (resource.getSafeString("…"), translate("…", …),
 * "…".translateWith(…), updateText(resource, "…", "…") and the like) is in the strings bundle, read
 * through the program's own createResource().
 */
class ResourceBundleTest {
    companion object {
        /**
         * Matches a double-quoted key that starts with a lowercase letter and goes on with word
         * characters, dots or dashes; the lookahead skips a literal followed by +, since a
         * concatenated key is not known in full.
         */
        private const val KEY = """"([a-z][\w.-]*)"(?!\s*\+)"""
        private val lookups = listOf(
            Regex("""\b(?:resource|res|rs)\s*\??\s*\.\s*(?:getSafeString|getBinding)\(\s*$KEY"""),
            Regex("""(?:\bresource|\bres|\))\s*\??\s*\.\s*(?:getString|getBoolean)\(\s*$KEY"""),
            Regex("""\btranslate(?:With)?\(\s*(?:key\s*=\s*)?$KEY"""),
            Regex("""$KEY\s*\.\s*translate(?:With)?\("""),
            Regex("""\bupdate(?:Text|Tooltip)\(\s*(?:\w+\s*,\s*)?resource\s*,\s*$KEY(?:\s*,\s*$KEY)?"""),
        )

        @JvmStatic
        @BeforeAll
        fun start() {
            // the resource reads ~/.dorlavo/performance/override.properties: an empty home has none
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
            startKoin { modules(module { single { VersionInfo(ResourceBundleTest::class, "/res/version.properties").data } }) }
        }

        @JvmStatic
        @AfterAll
        fun stop() = stopKoin()
    }

    @Test
    fun `every literal key of the program is in the strings bundle`() {
        // The path is relative to the working folder, so the test has to run from the project
        // root; walk descends into every subfolder.
        val keys = File("src/main/java").walk().filter { it.isFile }.flatMap { file ->
            val text = file.readText()
            // The groups of every match are flattened; the optional second key of updateText and
            // updateTooltip leaves an empty group when it is absent, and the filter drops it.
            lookups.asSequence().flatMap { it.findAll(text) }.flatMap { it.groupValues.drop(1) }.filter { it.isNotEmpty() }
        }.toSortedSet()
        // A floor of 500 keys makes regexes that stop matching fail the test, instead of passing
        // with nothing to check.
        assertTrue(keys.size > 500, "only ${keys.size} keys found")

        val resource = createResource(logProperties = false, sendAnalytics = false)
        // getString gives null for a key that is missing, and the sorted set lists the missing
        // keys in alphabetical order.
        assertEquals(emptyList(), keys.filter { resource.getString(it) == null }, "keys missing in the strings bundle")
    }
}
