package ch.dorlavo.uxtest.services

import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.measurement.MeasurementType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.sql.Connection
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

class ImportExportService : KoinComponent, CoroutineScope {
    private fun getAppDirectory(): Path? {
        // Get the directory where our app resides (probably the bin directory)
        return System.getProperty("user.dir", null)?.let {
            val dir = Paths.get(it)
            if (!Files.isDirectory(dir)) return null

            // Path.endsWith compares whole name components, so ".../Contents/MacOS" becomes
            // ".../Contents" while a folder named "myapp" stays unchanged.
            when {
                dir.endsWith("app")     -> dir.parent
                dir.endsWith("bin")     -> dir.parent
                dir.endsWith("MacOS")   -> dir.parent
                else                    -> dir
            }
        }
    }

    private fun getAppExecutable(): Path? {
        return getAppDirectory()?.let {
            when {
                SystemDetection.isWindows() -> it.resolve("dorlavoSpeedTest.exe")
                SystemDetection.isMac() -> it.resolve("MacOS").resolve("dorlavoSpeedTest")
                SystemDetection.isUnix() -> it.resolve("dorlavoSpeedTest")
                else -> null
            }
        }
    }

    private fun createRestartCommand(): Array<String>? {
        // Yields null when the executable is absent or not a regular file.
        return (getAppExecutable() ?: return null).takeIf { Files.isRegularFile(it) }?.let { appExecutable ->
            appExecutable.toFile().absolutePath.let { appPath ->
                when {
                    // The empty string fills the window-title slot of start; without it an app
                    // path containing spaces, once quoted, would be read as the title.
                    SystemDetection.isWindows() -> arrayOf("cmd", "/C", "start", "", appPath)
                    SystemDetection.isMac() -> arrayOf("nohup", "open", appPath)
                    SystemDetection.isUnix() -> arrayOf("nohup", "xdg-open", appPath)
                    else -> null
                }
            }
        }
    }

    private fun Path.removeTempFile() {
        try {
            // Failures are only logged, so a failed delete never aborts the caller.
            Files.deleteIfExists(this)
        } catch (e: Exception) {
            logger.warn("Something went wrong when we attempted to remove a temp file.")
        }
    }

    private fun cleanUp(tmpPrefsDb: Path?, tmpPerformanceDb: Path?, tmpBufferBloatDb: Path?) {
        // All three paths must be non-null; a null or a failed delete throws and skips the
        // remaining deletes.
        Files.deleteIfExists(tmpPrefsDb!!)
        Files.deleteIfExists(tmpPerformanceDb!!)
        Files.deleteIfExists(tmpBufferBloatDb!!)
    }

    private fun Connection.fillMap(someMeasurementType: MeasurementType, someMap: MutableMap<Long, MutableMap<Long, Long>>) {
        // The connection is closed once the map is filled, so the receiver cannot be reused
        // afterwards.
        use { conn ->
            conn.createStatement()?.use { stmt ->
                when(someMeasurementType) {
                    MeasurementType.PERFORMANCE -> {
                        // Query for Performance measurement data
                        stmt.executeQuery("SELECT * FROM results")?.use { rs ->
                            while (rs.next()) {
                                val date = rs.getLong("date")
                                val sId = rs.getLong("s_id")
                                val mId = rs.getLong("m_id")
                                // Rows are grouped by s_id, then m_id; a repeated pair keeps the
                                // date of the last row read.
                                someMap.getOrPut(sId) { mutableMapOf() }[mId] = date
                            }
                        }
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        // Query for BufferBloat measurement data
                        stmt.executeQuery("SELECT * FROM bufferbloat_results")?.use { rs ->
                            while (rs.next()) {
                                val date = rs.getLong("date")
                                val sId = rs.getLong("s_id")
                                val mId = rs.getLong("m_id")
                                someMap.getOrPut(sId) { mutableMapOf() }[mId] = date
                            }
                        }
                    }
                }
            }
        }
    }

    companion object
}
