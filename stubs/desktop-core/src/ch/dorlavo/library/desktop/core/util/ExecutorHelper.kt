// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The worker pool behind [doAsynchronously]. */
object ExecutorHelper {
    private val logger by lazy { createLogger(this) }
    private var threadCount = 2
    private var executor: ExecutorService? = null
    private val threadNumber = AtomicInteger()
    private val isWorker = ThreadLocal.withInitial { false }

    /** Size of the pool; takes effect when the pool is (re)created. */
    fun setAsyncThreadCount(count: UInt) {
        threadCount = count.toInt().coerceAtLeast(1)
    }

    @Synchronized
    private fun executor(): ExecutorService = executor ?: Executors.newFixedThreadPool(threadCount) { r ->
        Thread({ isWorker.set(true); r.run() }, "async-${threadNumber.incrementAndGet()}").apply { isDaemon = true }
    }.also { executor = it }

    /** Logs what no thread catches. */
    fun registerDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> logger.error("Uncaught exception in thread ${t.name}", e) }
    }

    /** Runs [pre] now, [action] on a worker, and [post] with its result (null on failure) on the FX thread. */
    fun <T> doAsynchronously(
        pre: () -> Unit = {},
        action: () -> T,
        onException: (Throwable) -> Unit = {},
        post: (T?) -> Unit = {},
    ) {
        pre()
        executor().execute {
            val result = try {
                action()
            } catch (e: Throwable) {
                logger.error("Asynchronous action failed", e)
                onException(e)
                null
            }
            execOnFx { post(result) }
        }
    }

    /** Stops the pool; a later [doAsynchronously] starts a new one. Called from a worker, it does not wait for itself. */
    @Synchronized
    fun shutdown() {
        executor?.let { if (isWorker.get()) it.shutdown() else shutdownExecutorService(it, "async") }
        executor = null
    }

    /** Stops [es]: no new tasks, running ones get two seconds, then they are interrupted. */
    fun shutdownExecutorService(es: ExecutorService, name: String? = null) {
        es.shutdown()
        if (!es.awaitTermination(2, TimeUnit.SECONDS)) {
            val dropped = es.shutdownNow()
            logger.warn("Executor ${name ?: es} did not stop in time; ${dropped.size} queued tasks dropped.")
        }
    }
}
