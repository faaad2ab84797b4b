/*
 * Runs the tools' main functions with System.out redirected and checks what they print. captureOut
 * swaps the stream, runs the block and restores the stream even when the block throws. One test
 * parses the three JSON payloads that the example prints between separator lines; the other lays
 * out a folder with one real jar and one file that is not a jar for the helper to read.
 */
package ch.dorlavo.uxtest

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyTo
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.json.JsonMapper

/** The small tools' mains (Example, JDepHelper) print what their code says. */
class ToolMainsTest {

    private fun captureOut(block: () -> Unit): String {
        val original = System.out
        val buffer = ByteArrayOutputStream()
        // Autoflush is on and the charset is UTF-8, so every print reaches the buffer and is
        // decoded below with the same charset.
        System.setOut(PrintStream(buffer, true, Charsets.UTF_8))
        try {
            block()
        } finally {
            System.setOut(original)
        }
        return buffer.toString(Charsets.UTF_8)
    }

    @Test
    fun `example main prints its three payloads`() {
        // Splitting on the separator yields one piece per payload; trim drops the line breaks
        // around each piece before it is parsed.
        val payloads = captureOut { main() }.split("===============================").map { JsonMapper().readTree(it.trim()) }

        assertEquals(3, payloads.size)
        val lanes = payloads[0][0]["deviceData"][0]["lanes"]
        assertEquals("1", lanes[0]["lane"].asString())
        assertEquals(22, lanes[0]["numVehicles"].asInt())
        assertTrue(payloads[1][0]["deviceData"][0]["lanes"][0]["avgSpeedKph"].isNull)
        assertEquals(listOf("1", "2"), payloads[2]["deviceIds"].values().map { it.asString() })
    }

    @Test
    fun `jdeps helper prints the modules of the jars in its folder`() {
        val libs = Files.createTempDirectory("libs")
        val sqliteJar = Path.of(org.sqlite.JDBC::class.java.protectionDomain.codeSource.location.toURI())
        // The SQLite driver's own jar, found through the class's code source, is the one real jar
        // the helper reads.
        sqliteJar.copyTo(libs.resolve(sqliteJar.fileName))
        // The expected output shows that this non-jar file adds nothing.
        Files.writeString(libs.resolve("notes.txt"), "not a jar")

        val output = captureOut { main(arrayOf("libs=$libs", "doLog=false")) }

        assertEquals("java.base,java.sql", output.trim())
    }
}
