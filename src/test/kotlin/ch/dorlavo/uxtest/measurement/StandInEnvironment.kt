/*
 * Shared setup for the measurement tests. start points user.home at one temp folder for the whole
 * run and starts a StandInServer. It routes the JVM's HTTP and HTTPS through the server's proxy
 * with its certificate trusted, then starts Koin, opens the databases and loads settings and the
 * server list. stop undoes Koin, the server and the system properties but keeps home, so databases
 * and files persist across the tests of the run.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.standin.server.Certificates
import ch.dorlavo.standin.server.StandInOptions
import ch.dorlavo.standin.server.StandInServer
import ch.dorlavo.uxtest.koin.appModules
import ch.dorlavo.uxtest.koin.initKoinDI
import ch.dorlavo.uxtest.koin.stopKoin
import ch.dorlavo.uxtest.services.AppInitService
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.SettingsService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform

/**
 * One user folder and one stand-in server on free ports for the measurement tests of this test run (the program
 * keeps its databases per run). The program reaches the server's web ports through the server's proxy and trusts
 * its certificate; it is pointed at this machine by its own override file.
 */
object StandInEnvironment {
    /**
     * Created once per JVM together with the object, so every test shares this folder and its
     * databases.
     */
    val home: File = Files.createTempDirectory("measure-home").toFile()
    private var server: StandInServer? = null
    val dataDir = File(home, "standin")

    /**
     * Port 0 everywhere lets the system pick free ports; start reads the proxy's actual port back
     * from the server.
     */
    fun server(): StandInServer = server ?: StandInServer(StandInOptions(dataDir, 0, 0, listOf(0, 0), listOf(0), proxyPort = 0))
        .also { server = it }

    /** Stops the server; its ports then refuse connections. */
    fun stopServer() {
        server?.close()
        // Clearing the field makes the next server() call create a new server on new ports.
        server = null
    }

    /** Sets up the user folder, the server and the program's services as the program joins them, with its settings loaded. */
    fun start() {
        System.setProperty("user.home", home.path)
        File(home, ".dorlavo/performance").mkdirs()
        File(home, ".dorlavo/performance/override.properties").writeText(
            """
            performance.protocol=https
            performance.url=127.0.0.1
            url.resultUpload.bufferBloat=https://127.0.0.1/api/bufferbloat/result
            reachability.check.dorlavoHost=127.0.0.1
            reachability.check.icmpDorlavo=127.0.0.1
            reachability.check.dorlavoAddress.v4=127.0.0.1
            reachability.check.dorlavoAddress.v6=::1
            reachability.check.publicHost=localhost
            reachability.check.icmpPublic.v4=127.0.0.1
            reachability.check.icmpPublic.v6=::1
            """.trimIndent()
        )
        // server() is called before the properties below are set, because they need the proxy's
        // port.
        val proxy = server().proxy!!.port.toString()
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", proxy)
        }
        System.setProperty("http.nonProxyHosts", "")
        // The trust store comes from the server's data folder, so HTTPS to the server is accepted.
        System.setProperty("javax.net.ssl.trustStore", Certificates.trustStore(dataDir).path)
        System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD)
        // Koin starts only after the properties are set, so services built from here on use the
        // proxy and the trust store.
        initKoinDI(*appModules)
        ConnectionManager.init()
        val koin = KoinPlatform.getKoin()
        koin.get<SettingsService>().apply {
            loadMeasurementSettings()
            loadAppSettings()
        }
        // runBlocking waits for both suspending calls, which run in this order: first the server
        // list, then initServer.
        runBlocking {
            koin.get<ServerListService>().fetchServerList()
            koin.get<AppInitService>().initServer()
        }
    }

    fun stop() {
        stopKoin()
        stopServer()
        listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").forEach { System.clearProperty(it) }
    }
}
