package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.standin.server.Certificates
import ch.dorlavo.standin.server.StandInOptions
import ch.dorlavo.standin.server.StandInServer
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.createResource
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.AppInitService
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.BufferBloatResultsService
import ch.dorlavo.uxtest.services.ClientAddressInfoService
import ch.dorlavo.uxtest.services.DnsTargetService
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.LEOSatelliteDetectionService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.PerformanceResultsService
import ch.dorlavo.uxtest.services.Reachability
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.ServerSelectionService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.services.TracerouteService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

/**
 * One user folder and one stand-in server on free ports for the measurement tests of this test run (the program
 * keeps its databases per run). The program reaches the server's web ports through the server's proxy and trusts
 * its certificate; it is pointed at this machine by its own override file.
 */
object StandInEnvironment {
    val home: File = Files.createTempDirectory("measure-home").toFile()
    private var server: StandInServer? = null
    val dataDir = File(home, "standin")

    fun server(): StandInServer = server ?: StandInServer(StandInOptions(dataDir, 0, 0, listOf(0, 0), listOf(0), proxyPort = 0))
        .also { server = it }

    /** Stops the server; its ports then refuse connections. */
    fun stopServer() {
        server?.close()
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
        val proxy = server().proxy!!.port.toString()
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", proxy)
        }
        System.setProperty("http.nonProxyHosts", "")
        System.setProperty("javax.net.ssl.trustStore", Certificates.trustStore(dataDir).path)
        System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD)
        startKoin {
            modules(
                module {
                    single { AppReady() }
                    single { AppData() }
                    single { AppSettings() }
                    single { BufferBloatSettings.getInstance() }
                    single<Resource> { createResource() }
                    factory { InternalSettings.getInstance() }
                    single { PerformanceDAO.createFromDataSource(ConnectionManager.getPreferencesDataSource(), ConnectionManager.getResultsDataSource()) }
                    single { BufferBloatDAO.createFromDataSource(ConnectionManager.getBufferBloatDataSource()) }
                    single<VersionInfoData> { VersionInfo(StandInEnvironment::class, "/res/version.properties").data }
                    single { AppInitService() }
                    single { SettingsService() }
                    single { Reachability() }
                    single { ClientAddressInfoService() }
                    single { ServerListService() }
                    single { ServerSelectionService() }
                    single { NetworkInfoService() }
                    single { TracerouteService() }
                    single { PerformanceDBService() }
                    single { PerformanceResultsService() }
                    single { BufferBloatDBService() }
                    single { BufferBloatResultsService() }
                    single { DnsTargetService() }
                },
                PhaseContent.module,
                MeasurementType.measurementModule,
                LEOSatelliteDetectionService.module,
                AnalyticsService.module,
            )
        }
        ConnectionManager.init()
        val koin = KoinPlatform.getKoin()
        koin.get<SettingsService>().apply {
            loadMeasurementSettings()
            loadAppSettings()
        }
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
