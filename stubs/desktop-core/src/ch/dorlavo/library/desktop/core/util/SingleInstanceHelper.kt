// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/** One running instance per user: a lock on a file in the user's folder, held until the JVM ends. */
object SingleInstanceHelper {
    private val logger by lazy { createLogger(this) }
    private var lockFile: Path? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /** Chooses the lock file (`~/.dorlavo/performance/instance.lock`) and releases it at exit. */
    fun setup() {
        lockFile = Paths.get(System.getProperty("user.home"), ".dorlavo", "performance", "instance.lock")
        Runtime.getRuntime().addShutdownHook(Thread { release() })
    }

    /** False when another instance holds the lock. */
    @Synchronized
    fun lock(): Boolean {
        if (lock?.isValid == true) return true
        val file = lockFile ?: return true.also { logger.warn("lock() before setup(); no lock taken.") }
        return try {
            Files.createDirectories(file.parent)
            val ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            lock = ch.tryLock()
            if (lock == null) ch.close() else channel = ch
            lock != null
        } catch (e: OverlappingFileLockException) {
            false
        }
    }

    @Synchronized
    private fun release() {
        runCatching { lock?.release(); channel?.close() }
        lock = null
        channel = null
    }
}
