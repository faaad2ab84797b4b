/*
 * Checks the program's string resource end to end. With a temporary home folder holding an
 * override file and a small Koin context, it reads keys from the override file and from the
 * bundle, formats a string with arguments, and switches the language while a binding and a locale
 * listener watch. The home folder and the override file must exist before the resource is created,
 * and Koin must be started before it and stopped afterwards.
 */
package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.res.LocaleChangeListener
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.uxtest.model.AppReady
import java.nio.file.Files
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The program's resource: the strings bundle, the user's override file before it, and the locale switch. */
class ResourceTest {
    @Test
    fun `looks keys up in the override file, then in the bundle of the current language`() {
        val home = Files.createTempDirectory("resource-home")
        // user.home is pointed at the fresh folder, so the override file written below under
        // .dorlavo/performance is the one found.
        System.setProperty("user.home", home.toString())
        Files.createDirectories(home.resolve(".dorlavo/performance"))
        Files.writeString(home.resolve(".dorlavo/performance/override.properties"),
            "url.resultUpload.bufferBloat=http://127.0.0.1:8080/bb\ndisable.dbMigrations=true\n")
        // createResource runs inside this context; stopping it in the finally block lets the next
        // test start its own.
        startKoin {
            modules(module {
                single<VersionInfoData> { VersionInfo(ResourceTest::class, "/res/version.properties").data }
                single { AppReady() }
            })
        }
        try {
            val resource = createResource(logProperties = false, sendAnalytics = false)
            assertEquals("http://127.0.0.1:8080/bb", resource.getString("url.resultUpload.bufferBloat"))
            assertEquals(true, resource.getBoolean("disable.dbMigrations", false))
            assertNull(resource.getString("no.such.key"))
            // A missing key gives null from getString but the key itself from getSafeString.
            assertEquals("no.such.key", resource.getSafeString("no.such.key"))
            // The two arguments 7 and 2 fill this key's format, giving "7.2".
            assertEquals("7.2", resource.getSafeString("root.table.column.seriesTest.format", 7, 2))

            val changes = mutableListOf<Pair<Locale?, Locale?>>()
            resource.addLocaleChangeListener(LocaleChangeListener { old, new -> changes += old to new })
            val yes = resource.getBinding("dialog.button.yes")
            assertEquals("Yes", yes.get())
            // The binding taken before the switch follows it, and the listener is called exactly
            // once with the old and the new locale.
            resource setLanguage "de"
            assertEquals("Ja", yes.get())
            assertEquals(listOf<Pair<Locale?, Locale?>>(Locale.ENGLISH to Locale.GERMAN), changes)
        } finally {
            stopKoin()
        }
    }
}
