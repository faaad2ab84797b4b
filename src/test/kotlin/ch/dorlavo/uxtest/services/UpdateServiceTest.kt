package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.BaseResource
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.sha256
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux
import ch.dorlavo.standin.server.StandInOptions
import ch.dorlavo.standin.server.StandInServer
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.services.UpdateService.VerificationResult
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Locale
import javafx.application.Platform
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The update check and download against the stand-in server, which serves the files made by the program's own
 * VersionInfoBuilder main (run as its README command runs it).
 */
class UpdateServiceTest {
    companion object {
        private val data: Path = Files.createTempDirectory("update-standin")
        private lateinit var server: StandInServer
        private var baseUrl = ""

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", Files.createTempDirectory("update-home").toString())
            try { Platform.startup {} } catch (e: IllegalStateException) { /* already running */ }
            server = StandInServer(StandInOptions(data.toFile(), 0, 0, emptyList(), emptyList()))
            startKoin {
                modules(module {
                    single<Resource> {
                        object : BaseResource() {
                            override fun lookup(locale: Locale, key: String) =
                                if (key == "update.baseUrl") baseUrl else super.lookup(locale, key)
                        }
                    }
                    single { AppSettings().apply { systemInfo = SystemInfoLinux(true, "6.1", "x86_64", "Linux", "6.1") } }
                    single<VersionInfoData> { VersionInfo(UpdateService::class, "/res/version.properties").data }
                    single { UpdateService() }
                })
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            stopKoin()
            server.close()
        }

        /** Serves [version] with an installer of [bytes] through the program's version info builder. */
        private fun serve(version: String, bytes: ByteArray): File {
            val dir = File(data.toFile(), "update/linux/x86_64").apply { mkdirs() }
            val changelogs = Files.createTempDirectory("changelogs").toFile()
            File(changelogs, "changelog_en.html").writeText("<p>New in $version</p>")
            val installer = File(dir, "app-$version.tar.gz").apply { writeBytes(bytes) }
            Class.forName("ch.dorlavo.uxtest.VersionInfoBuilderKt").getMethod("main", Array<String>::class.java).invoke(
                null, arrayOf("-v", version, "-d", "2026-01-15", "-f", installer.name, "--input-file", installer.path,
                    "--changelog-dir", changelogs.path, "-o", File(dir, "version.info").path)
            )
            return installer
        }

        private val service get() = org.koin.core.context.GlobalContext.get().get<UpdateService>()
    }

    @Test
    fun `version info builder writes version, date, file, its hash and the changelog`() {
        val installer = serve("2.4.0", ByteArray(1000) { it.toByte() })
        val lines = File(installer.parentFile, "version.info").readLines().associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("2.4.0", lines["version"])
        assertEquals("2026-01-15", lines["releaseDate"])
        assertEquals(installer.name, lines["filename"])
        assertEquals(sha256(installer.toPath()), lines["filehashSHA256"])
        assertEquals("false", lines["critical"])
        assertEquals("<p>New in 2.4.0</p>", String(Base64.getDecoder().decode(lines["changelog.en"])))
    }

    @Test
    fun `a newer version is offered, downloaded and its hash checked`() = runBlocking {
        baseUrl = "http://127.0.0.1:${server.httpPort}/update"
        val bytes = ByteArray(300_000) { (it * 7).toByte() }
        serve("2.4.0", bytes)
        val result = service.checkUpdate()
        assertTrue(result.updateAvailable)
        assertEquals("2.4.0", result.updateInfo!!.version.toString())
        assertEquals("<p>New in 2.4.0</p>", String(Base64.getDecoder().decode(result.updateInfo.changelog["en"])))

        val target = Files.createTempDirectory("update-target").resolve(result.updateInfo.filename)
        var size = 0L
        assertTrue(service.downloadUpdate(result, target, onSize = { size = it }))
        assertEquals(bytes.toList(), Files.readAllBytes(target).toList())
        assertEquals(VerificationResult.SUCCESS, service.verifyDownloadedFile(result, target))
        Thread.sleep(200) // the size reaches its listener on the FX thread
        assertEquals(bytes.size.toLong(), size)

        // a file that differs from the one the version info names is refused
        Files.write(target, byteArrayOf(1, 2, 3))
        assertEquals(VerificationResult.FAILED, service.verifyDownloadedFile(result, target))
    }

    @Test
    fun `no update with the same version served or the server unreachable`() = runBlocking {
        baseUrl = "http://127.0.0.1:${server.httpPort}/update"
        serve("2.3.0", byteArrayOf(1))
        val same = service.checkUpdate()
        assertFalse(same.updateAvailable)
        assertEquals("2.3.0", same.updateInfo!!.version.toString())

        baseUrl = "http://127.0.0.1:1/update"
        val unreachable = service.checkUpdate()
        assertFalse(unreachable.updateAvailable)
        assertNull(unreachable.updateInfo)
    }
}
