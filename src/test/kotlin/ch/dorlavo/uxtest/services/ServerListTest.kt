/*
 * Checks that ServerListService falls back to the cached list file in the user folder once the
 * server is stopped. It also checks that ServerSelectionService picks its server from that list by
 * the client's host name. Each test starts StandInEnvironment fresh and stops it afterwards.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.measurement.StandInEnvironment
import java.io.File
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/** The server list from the stand-in, its cache in the user folder, and the server selection on it. */
class ServerListTest {
    @BeforeEach
    fun start() = StandInEnvironment.start()

    @AfterEach
    fun stop() = StandInEnvironment.stop()

    @Test
    fun `the cached list is used when the server is gone, and the selection matches on its ISP names`() {
        val koin = KoinPlatform.getKoin()
        // Before the stop the list is the one served, which has a single entry.
        assertEquals("Local stand-in", ServerListService.latestServerList!!.serverList.single().name)
        // the client's host name as the stand-in saw it, kept from the last answer
        assertEquals("localhost", koin.get<ClientAddressInfoService>().getExternalHostName())
        StandInEnvironment.stopServer()
        // Written after the stop, so fetchServerList can only get this file; A is the default but
        // lists another ISP name, while B lists localhost.
        File(StandInEnvironment.home, ".dorlavo/performance/server-list.json").writeText(
            """{"serverList": [
              {"name": "A", "hostname": "a.example", "port": 80, "testPorts": "8008", "ispName": ["other.example"], "weighting": 1, "isDefault": true},
              {"name": "B", "hostname": "b.example", "port": 80, "testPorts": "8008", "ispName": ["localhost"], "ispAs": ["AS1"]}
            ]}"""
        )
        val selected = runBlocking {
            koin.get<ServerListService>().fetchServerList()
            koin.get<ServerSelectionService>().getSelectedServer()
        }
        assertEquals(listOf("A", "B"), ServerListService.latestServerList!!.serverList.map { it.name })
        // B wins over the default A because its ispName matches the host name asserted above.
        assertEquals("B", selected.name)
        assertEquals(listOf("AS1"), selected.ispAs)
    }
}
