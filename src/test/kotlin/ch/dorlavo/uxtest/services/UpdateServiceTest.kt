package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.BaseResource
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.sha256
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux
import ch.dorlavo.standin.server.StandInOptions
import ch.dorlavo.standin.server.StandInServer
import ch.dorlavo.uxtest.all
import ch.dorlavo.uxtest.await
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.pick
import ch.dorlavo.uxtest.services.UpdateService.VerificationResult
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.ui.CustomProgressIndicator
import ch.dorlavo.uxtest.ui.update.UpdateWizard
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Locale
import javafx.beans.property.SimpleDoubleProperty
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.shape.Arc
import javafx.scene.transform.Rotate
import javafx.scene.layout.VBox
import javafx.scene.web.WebView
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The update check, download and wizard against the stand-in server, which serves the files made by the program's
 * own VersionInfoBuilder main (run as its README command runs it).
 */
class UpdateServiceTest {
    companion object {
        private val data: Path = Files.createTempDirectory("update-standin")
        private lateinit var server: StandInServer
        private lateinit var overlay: StackPane
        /**
         * Read by the resource at every lookup of update.baseUrl, so assigning it changes the
         * address that the service uses. It stays empty until a test sets it.
         */
        private var baseUrl = ""

        @JvmStatic
        @BeforeAll
        fun start() {
            // A new temporary user home for this class's run.
            System.setProperty("user.home", Files.createTempDirectory("update-home").toString())
            overlay = StackPane(VBox())
            // The window is shown before Koin starts. The OverlayDialog factory below is given
            // this overlay, whose first child is the empty VBox.
            showWindow(overlay, 900.0, 700.0)
            // The tests read the port that the server listens on from server.httpPort.
            server = StandInServer(StandInOptions(data.toFile(), 0, 0, emptyList(), emptyList()))
            startKoin {
                modules(module {
                    single<Resource> {
                        object : BaseResource() {
                            /**
                             * Only update.baseUrl comes from baseUrl; every other key goes to
                             * BaseResource.
                             */
                            override fun lookup(locale: Locale, key: String) =
                                if (key == "update.baseUrl") baseUrl else super.lookup(locale, key)
                        }
                    }
                    // The system the service sees: Linux on x86_64.
                    single { AppSettings().apply { systemInfo = SystemInfoLinux(true, "6.1", "x86_64", "Linux", "6.1") } }
                    // The running version comes from /res/version.properties. The tests expect a
                    // served 2.4.0 to be newer and a served 2.3.0 not to be.
                    single<VersionInfoData> { VersionInfo(UpdateService::class, "/res/version.properties").data }
                    single { UpdateService() }
                    single { AppReady() }
                    single { AppData() }
                    // The optional Boolean parameter is passed on, and is true when the caller
                    // gives none.
                    factory { params -> OverlayDialog(overlay, params.getOrNull<Boolean>() ?: true) }
                })
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Koin is stopped before the server closes.
            stopKoin()
            server.close()
        }

        /** Serves [version] with an installer of [bytes] (and [hash] instead of its own) through the program's version info builder. */
        private fun serve(version: String, bytes: ByteArray, hash: String? = null): File {
            // Each call rewrites version.info in the same folder, so the latest serve is what the
            // server offers.
            val dir = File(data.toFile(), "update/linux/x86_64").apply { mkdirs() }
            val changelogs = Files.createTempDirectory("changelogs").toFile()
            // One English changelog that names the version, which the tests read back through
            // Base64.
            File(changelogs, "changelog_en.html").writeText("<p>New in $version</p>")
            val installer = File(dir, "app-$version.tar.gz").apply { writeBytes(bytes) }
            // The builder's main is found by reflection through its file class and given the same
            // options as its command line. The release date is fixed so the first test can compare
            // it.
            Class.forName("ch.dorlavo.uxtest.VersionInfoBuilderKt").getMethod("main", Array<String>::class.java).invoke(
                null, arrayOf("-v", version, "-d", "2026-01-15", "-f", installer.name, "--input-file", installer.path,
                    "--changelog-dir", changelogs.path, "-o", File(dir, "version.info").path) +
                    (hash?.let { arrayOf("--file-hash", it) } ?: emptyArray())
            )
            return installer
        }

        private val service get() = GlobalContext.get().get<UpdateService>()

        /** The folder a user picks for the page of [choose]. */
        private fun pickFolder(choose: Button, folder: Path) {
            // captured reads the single declared field of an object. Applied twice, it goes from
            // the button's action handler to the object pick needs; a second field in either
            // object makes single() throw.
            fun Any.captured(): Any = javaClass.declaredFields.single().apply { isAccessible = true }.get(this)
            pick(choose.onAction.captured().captured(), folder)
        }
    }

    @Test
    fun `version info builder writes version, date, file, its hash and the changelog`() {
        // 1000 bytes valued 0, 1, 2 and on, wrapping as toByte() truncates.
        val installer = serve("2.4.0", ByteArray(1000) { it.toByte() })
        // Splitting at the first '=' keeps any '=' of the changelog's Base64 padding in the value.
        val lines = File(installer.parentFile, "version.info").readLines().associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("2.4.0", lines["version"])
        assertEquals("2026-01-15", lines["releaseDate"])
        assertEquals(installer.name, lines["filename"])
        assertEquals(sha256(installer.toPath()), lines["filehashSHA256"])
        // No option sets critical, so the builder writes false.
        assertEquals("false", lines["critical"])
        assertEquals("<p>New in 2.4.0</p>", String(Base64.getDecoder().decode(lines["changelog.en"])))
    }

    @Test
    fun `a newer version is offered, downloaded and its hash checked`() = runBlocking {
        // The port is known only after the server has started, so baseUrl is set here.
        baseUrl = "http://127.0.0.1:${server.httpPort}/update"
        val bytes = ByteArray(300_000) { (it * 7).toByte() }
        serve("2.4.0", bytes)
        val result = service.checkUpdate()
        assertTrue(result.updateAvailable)
        assertEquals("2.4.0", result.updateInfo!!.version.toString())
        assertEquals("<p>New in 2.4.0</p>", String(Base64.getDecoder().decode(result.updateInfo.changelog["en"])))

        val target = Files.createTempDirectory("update-target").resolve(result.updateInfo.filename)
        var size = 0L
        // downloadUpdate must return true, and onSize stores the size it reports.
        assertTrue(service.downloadUpdate(result, target, onSize = { size = it }))
        assertEquals(bytes.toList(), Files.readAllBytes(target).toList())
        assertEquals(VerificationResult.SUCCESS, service.verifyDownloadedFile(result, target))
        Thread.sleep(200) // the size reaches its listener on the FX thread
        assertEquals(bytes.size.toLong(), size)

        // a file that differs from the one the version info names is refused
        Files.write(target, byteArrayOf(1, 2, 3))
        // The check reads the file now on disk, so three other bytes give FAILED for the same
        // check result.
        assertEquals(VerificationResult.FAILED, service.verifyDownloadedFile(result, target))
    }

    @Test
    fun `no update with the same version served or the server unreachable`() = runBlocking {
        baseUrl = "http://127.0.0.1:${server.httpPort}/update"
        // With 2.3.0 served, no update is offered, yet updateInfo still carries the served
        // version.
        serve("2.3.0", byteArrayOf(1))
        val same = service.checkUpdate()
        assertFalse(same.updateAvailable)
        assertEquals("2.3.0", same.updateInfo!!.version.toString())

        // Nothing is expected to listen on port 1. checkUpdate then gives no update and no info.
        baseUrl = "http://127.0.0.1:1/update"
        val unreachable = service.checkUpdate()
        assertFalse(unreachable.updateAvailable)
        assertNull(unreachable.updateInfo)
    }

    @Test
    fun `update wizard shows the changelog, downloads to the chosen folder, checks the hash and offers its done page`() {
        val rs = GlobalContext.get().get<Resource>()
        val appReady = GlobalContext.get().get<AppReady>()
        baseUrl = "http://127.0.0.1:${server.httpPort}/update"
        val bytes = ByteArray(200_000) { (it * 3).toByte() }
        // Nodes that are visible and whose parent is visible or absent. A hidden grandparent is
        // not checked.
        fun visible() = overlay.all().filter { it.isVisible && (it.parent?.isVisible ?: true) }
        // The first visible, enabled button with this text, awaited, so a disabled button is never
        // fired.
        fun button(text: String) = await { visible().filterIsInstance<Button>().firstOrNull { it.text == text && !it.isDisabled } }
        // First round with the hash the builder computes, second with a hash that does not match
        // the installer.
        for (matching in listOf(true, false)) {
            // a changed hash in the version info stands for a file that differs from the one it names
            serve("2.4.0", bytes, if (matching) null else "0".repeat(64))
            // UpdateWizard.show() takes no arguments; the check result reaches it through
            // AppReady, so it is set first.
            appReady.updateCheckResult = runBlocking { service.checkUpdate() }
            onFx { UpdateWizard.show() }
            // Waits until the WebView's document has loaded and its text holds the changelog;
            // until then document is null.
            await { overlay.all().filterIsInstance<WebView>().firstOrNull { it.engine.document?.documentElement?.textContent?.contains("New in 2.4.0") == true } }
            button(rs.getSafeString("dialog.button.next")).let { onFx { it.fire() } }
            val folder = Files.createTempDirectory("update-folder")
            // The select button would open a folder dialog, so pickFolder sets the folder on its
            // page instead of firing it.
            button(rs.getSafeString("update.wizard.target.select")).let { onFx { pickFolder(it, folder) } }
            button(rs.getSafeString("dialog.button.next")).let { onFx { it.fire() } }
            val again = rs.getSafeString("update.wizard.done.again")
            // Either the success label or a failure label ending with the try-again text; the
            // branch below checks which.
            val result = await { visible().filterIsInstance<Label>().firstOrNull { it.text == rs.getSafeString("update.wizard.done.success") || it.text.orEmpty().endsWith(again) } }
            fun offeredNow() = visible().filter { it is Button || it is Hyperlink }.map { (it as? Button)?.text ?: (it as Hyperlink).text }
            // the done page's actions show once the page is laid out, shortly after its result label
            val expected = if (matching) rs.getSafeString("update.wizard.done.success.install") else rs.getSafeString("website.download.url")
            val offered = await { offeredNow().takeIf { expected in it } }
            // one Close: the dialog's (the wizard's own stays away from a page that is never ready)
            assertEquals(1, offered.count { it == rs.getSafeString("dialog.button.close") })
            if (matching) {
                // The installer lands in the chosen folder under the file name that version.info
                // gives.
                assertEquals(bytes.toList(), Files.readAllBytes(folder.resolve("app-2.4.0.tar.gz")).toList())
                assertTrue(offered.containsAll(listOf(rs.getSafeString("update.wizard.done.success.install"), rs.getSafeString("update.wizard.done.success.close"))))
            } else {
                // The failure text is the fail message and the try-again text joined by one space.
                assertEquals("${rs.getSafeString("update.wizard.done.fail")} $again", result.text)
                assertTrue(rs.getSafeString("website.download.url") in offered)
                assertFalse(rs.getSafeString("update.wizard.done.success.install") in offered)
            }
            button(rs.getSafeString("dialog.button.close")).let { onFx { it.fire() } }
            // Closing removes the dialog, leaving only the VBox in the overlay before the next
            // round shows the wizard again.
            await { overlay.children.size.takeIf { it == 1 } }
        }
    }

    @Test
    fun `the target page's spinner turns while shown with a progress below zero, set or bound, and stops when hidden`() {
        val spinner = onFx { CustomProgressIndicator() }
        val window = showWindow(StackPane(spinner), 200.0, 200.0)
        // The arc exists once the indicator has its skin in the shown window, so it is awaited.
        val arc = await { spinner.all().filterIsInstance<Arc>().singleOrNull() }
        // Compares the Rotate's angle 300 ms apart; any change counts as turning.
        fun turning(): Boolean {
            val before = onFx { arc.transforms.filterIsInstance<Rotate>().single().angle }
            Thread.sleep(300)
            return onFx { arc.transforms.filterIsInstance<Rotate>().single().angle } != before
        }
        onFx { spinner.setProgress(-1.0) }
        assertTrue(turning())
        onFx { window.hide() }
        assertFalse(turning())
        onFx { window.show() }
        assertTrue(turning())

        val bound = SimpleDoubleProperty(0.0)
        // With a progress of 0 set and then bound, the arc must stand still.
        onFx { spinner.setProgress(0.0); spinner.progressProperty().bind(bound) }
        assertFalse(turning())
        // A bound value below zero starts the turning as a set one does.
        onFx { bound.set(-0.5) }
        assertTrue(turning())
        onFx { bound.set(1.5) }
        // A progress above 1 is held at 1: the length is -360 degrees, a full circle, with the
        // minus sign drawing it clockwise.
        assertEquals(-360.0, onFx { arc.length })
        onFx { window.close() }
    }
}
