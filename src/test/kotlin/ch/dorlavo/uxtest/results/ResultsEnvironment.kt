/*
 * Starts and stops the environment that the results tests share; being an object, it gives every
 * test class of the run the same home folder. start sets user.home, optionally starts a local
 * server and points the JVM's proxy and trust store properties at it, then starts Koin and loads
 * the settings. stop stops Koin, then the server, removes the override file and clears those
 * properties. start must come before any service is resolved from Koin.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.standin.server.Certificates
import ch.dorlavo.standin.server.StandInOptions
import ch.dorlavo.standin.server.StandInServer
import ch.dorlavo.uxtest.koin.appModules
import ch.dorlavo.uxtest.koin.initKoinDI
import ch.dorlavo.uxtest.koin.stopKoin
import ch.dorlavo.uxtest.services.SettingsService
import java.io.File
import java.nio.file.Files
import org.koin.mp.KoinPlatform
import org.sqlite.javax.SQLiteConnectionPoolDataSource

/**
 * The program's services joined as its start joins them (its Koin modules, its settings loaded) in a user folder
 * of this test run. The program keeps its databases in the folder they were first opened in, so a folder another
 * test class of this run opened them in is taken over. With [start]'s server, the stand-in server answers the
 * result uploads; the program reaches it through the server's proxy and is pointed at it by its override file.
 */
object ResultsEnvironment {
    val home: File by lazy {
        // Reads ConnectionManager's private static data source by reflection; it is null until the
        // databases were first opened in this run.
        val opened = ConnectionManager::class.java.getDeclaredField("resultsDataSource").apply { isAccessible = true }
            .get(null) as SQLiteConnectionPoolDataSource?
        opened?.url?.let { File(it.removePrefix("jdbc:sqlite:")).parentFile.parentFile.parentFile }
            ?: Files.createTempDirectory("results-home").toFile()
    }
    val dataDir get() = File(home, "standin")
    private var server: StandInServer? = null

    fun start(withServer: Boolean = false) {
        System.setProperty("user.home", home.path)
        if (withServer) {
            File(home, ".dorlavo/performance").mkdirs()
            File(home, ".dorlavo/performance/override.properties")
                .writeText("url.resultUpload.bufferBloat=https://127.0.0.1/api/bufferbloat/result\n")
            // All ports are given as 0; the proxy's actual port is read back from the running
            // server.
            val proxy = StandInServer(StandInOptions(dataDir, 0, 0, listOf(0), listOf(0), proxyPort = 0)).also { server = it }.proxy!!.port
            for (scheme in listOf("http", "https")) {
                System.setProperty("$scheme.proxyHost", "127.0.0.1")
                System.setProperty("$scheme.proxyPort", "$proxy")
            }
            System.setProperty("http.nonProxyHosts", "")
            // The trust store built in the server's data folder lets the JVM accept that server's
            // certificates over HTTPS.
            System.setProperty("javax.net.ssl.trustStore", Certificates.trustStore(dataDir).path)
            System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD)
        }
        // Koin starts only after user.home is set, and the measurement settings are loaded before
        // the app settings.
        initKoinDI(*appModules)
        KoinPlatform.getKoin().get<SettingsService>().apply {
            loadMeasurementSettings()
            loadAppSettings()
        }
    }

    /** Stops the server; its ports then refuse connections. */
    fun stopServer() {
        server?.close()
        server = null
    }

    fun stop() {
        stopKoin()
        stopServer()
        File(home, ".dorlavo/performance/override.properties").delete()
        listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").forEach { System.clearProperty(it) }
    }
}
