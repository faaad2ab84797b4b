/*
 * Runs a task on a fresh single daemon thread and waits at most a timeout for it, so a stuck task
 * blocks the caller only up to that limit. Each call creates its own executor and shuts it down
 * afterwards.
 */
package ch.dorlavo.uxtest.utils

import ch.dorlavo.speedtest.library.utils.namedLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val daemonLogger by lazy { namedLogger("ch.dorlavo.uxtest.utils.AsyncUtilsKt") }

/**
 * Creates a single-thread [ExecutorService] with daemon threads.
 */
fun createSingleThreadDaemonExecutor(name: String): ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }

/**
 * Each call that uses the default name increments this, giving daemon-process-0, then
 * daemon-process-1.
 */
private var daemonNumber = 0
/**
 * Executes the given [action] asynchronously with a daemon thread and a timeout for termination.
 */
fun doAsyncInDaemonWithTimeout(
    daemonName: String = "daemon-process-${daemonNumber++}",
    timeout: Duration = 2.toDuration(DurationUnit.SECONDS),
    action: () -> Unit
) {
    val daemonExec = createSingleThreadDaemonExecutor(daemonName)
    val future: Future<*>?
    try {
        future = daemonExec.submit { action() }
        // Wait up to [timeout]
        try {
            future.get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            daemonLogger.warn("Timed out while closing PersistentCommandProcess. Continuing shutdown.")
            // Interrupts the task; a task that ignores interruption keeps running, but as a daemon
            // it does not keep the JVM alive.
            future.cancel(true)
        }
    } catch (e: Exception) {
        // A failing action arrives here wrapped in an ExecutionException and is only logged, never
        // rethrown.
        daemonLogger.error("Failed to close PersistentCommandProcess", e)
    } finally {
        // Runs on every path, success included.
        daemonExec.shutdownNow()
    }
}
