// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import java.io.BufferedWriter
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * A long-lived shell (PowerShell on Windows, sh elsewhere) that runs commands one after the other, each with a
 * time-out; a command that times out restarts the shell. The output of a command is its stdout and stderr text.
 */
open class PersistentCommandProcess internal constructor(private val shell: List<String>) : AutoCloseable {
    /** Runs once the program wants the process prepared (e.g. loads its scripts). */
    interface OnProcessInit {
        fun onInit(process: PersistentCommandProcess)
    }

    /** Told about every finished command. */
    interface OnExecuteFinished {
        fun onExecuteFinished(
            process: PersistentCommandProcess, executionNumber: Long, totalFailures: Long, command: String, result: String?,
            error: Throwable?, queuedAt: LocalDateTime, startedAt: LocalDateTime?, endedAt: LocalDateTime,
        )
    }

    /** Counts of the commands run so far. */
    data class Statistics(val executions: Long, val failures: Long, val timeouts: Long, val averageMillis: Long)

    private val logger = LibraryLogger(this)
    private var id: String? = null
    private var executor: ExecutorService? = null
    private var process: Process? = null
    private var writer: BufferedWriter? = null
    private val lines = LinkedBlockingQueue<String>()
    private val listeners = mutableListOf<OnExecuteFinished>()
    private val executions = AtomicLong()
    private val failures = AtomicLong()
    private val timeouts = AtomicLong()
    private val totalMillis = AtomicLong()

    fun getId(): String? = id

    val isRunning: Boolean get() = executor?.isShutdown == false

    val statistics: Statistics
        get() = Statistics(executions.get(), failures.get(), timeouts.get(), totalMillis.get() / maxOf(1, executions.get()))

    /** Starts the process under [name]; commands are queued from now on. */
    open fun start(name: String) {
        if (isRunning) return
        id = "$name-${UUID.randomUUID().toString().take(8)}"
        executor = Executors.newSingleThreadExecutor { Thread(it, "cmd-$id").apply { isDaemon = true } }
        logger.info("Persistent command process {} started", id)
    }

    fun onExecuteFinished(listener: OnExecuteFinished) {
        synchronized(listeners) { listeners += listener }
    }

    fun executeCommand(cmd: String): CompletableFuture<String> = executeCommand(cmd, DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)

    fun executeCommand(cmd: String, timeout: Long, unit: TimeUnit): CompletableFuture<String> {
        val queuedAt = LocalDateTime.now()
        val future = CompletableFuture<String>()
        val executor = executor ?: return future.apply { completeExceptionally(IllegalStateException("Process not started")) }
        executor.execute {
            val startedAt = LocalDateTime.now()
            val t0 = System.nanoTime()
            var result: String? = null
            var error: Throwable? = null
            try {
                result = run(cmd, unit.toMillis(timeout))
            } catch (e: Throwable) {
                error = e
                failures.incrementAndGet()
                if (e is TimeoutException) timeouts.incrementAndGet()
            }
            val number = executions.incrementAndGet()
            totalMillis.addAndGet((System.nanoTime() - t0) / 1_000_000)
            synchronized(listeners) { listeners.toList() }.forEach {
                runCatching { it.onExecuteFinished(this, number, failures.get(), cmd, result, error, queuedAt, startedAt, LocalDateTime.now()) }
            }
            if (error != null) future.completeExceptionally(error) else future.complete(result)
        }
        return future
    }

    /** Runs [cmd] in the shell and collects its output up to the end marker; restarts the shell after a time-out. */
    protected open fun run(cmd: String, timeoutMs: Long): String {
        val marker = "__END_${UUID.randomUUID()}__"
        val out = writer ?: startShell()
        out.write(cmd)
        out.newLine()
        out.write(if (SystemDetection.isWindows()) "Write-Output '$marker'" else "echo '$marker'")
        out.newLine()
        out.flush()
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        val output = StringBuilder()
        while (true) {
            val line = lines.poll(maxOf(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
            if (line == null) {
                stopShell()
                throw TimeoutException("Command timed out after $timeoutMs ms: $cmd")
            }
            if (line == EOF) {
                stopShell()
                throw IllegalStateException("Shell ended while running: $cmd")
            }
            if (line.trim() == marker) return output.toString().trimEnd()
            output.append(line).append('\n')
        }
    }

    private fun startShell(): BufferedWriter {
        lines.clear()
        val p = ProcessBuilder(shell).redirectErrorStream(true).start()
        process = p
        Thread.ofPlatform().daemon().name("cmd-reader-$id").start {
            runCatching { p.inputStream.bufferedReader(SystemDetection.consoleCharset()).forEachLine { lines.put(it) } }
            lines.put(EOF)
        }
        return p.outputWriter(SystemDetection.consoleCharset()).also { writer = it }
    }

    private fun stopShell() {
        process?.let { p -> p.descendants().forEach { it.destroyForcibly() }; p.destroyForcibly() }
        process = null
        writer = null
    }

    override fun close() {
        executor?.shutdownNow()
        executor = null
        stopShell()
        logger.info("Persistent command process {} closed: {}", id, statistics)
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 60_000L
        private const val EOF = "\u0000EOF"

        /** The process for this system; [fallback] gives one that starts a new process per command. */
        @JvmStatic
        @JvmOverloads
        fun createForCurrentOs(fallback: Boolean = false): PersistentCommandProcess {
            val shell = if (SystemDetection.isWindows()) listOf("powershell", "-NoLogo", "-NoProfile", "-NonInteractive", "-Command", "-")
            else listOf("/bin/sh")
            return if (fallback) FallbackPersistentCommandProcess(shell) else PersistentCommandProcess(shell)
        }

        /** The shared process (the one registered as PluginKey.PersistentCommandProcess), created and started if there is none. */
        @JvmStatic
        fun getProcess(): PersistentCommandProcess = synchronized(PluginRegistry) {
            (PluginRegistry.get(PluginKey.PersistentCommandProcess) as? PersistentCommandProcess)?.takeIf { it.isRunning }
                ?: createForCurrentOs().also {
                    it.start("default")
                    PluginRegistry[PluginKey.PersistentCommandProcess] = it
                }
        }

        @get:JvmName("processValue")
        val process: PersistentCommandProcess get() = getProcess()

        @JvmStatic
        fun closeProcess(process: PersistentCommandProcess) = process.close()

        /** null where PowerShell is not needed (not Windows), else whether it can be run. */
        @JvmStatic
        fun checkPowerShellPresence(): Boolean? {
            if (!SystemDetection.isWindows()) return null
            return runCommand(listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", "\$PSVersionTable.PSVersion"), 30_000)?.exitCode == 0
        }
    }
}

/** Runs each command as a process of its own (the shell with the command as its argument) instead of one long-lived shell. */
class FallbackPersistentCommandProcess internal constructor(private val shell: List<String>) : PersistentCommandProcess(shell) {
    override fun run(cmd: String, timeoutMs: Long): String {
        val command = if (SystemDetection.isWindows()) shell.dropLast(1) + cmd else shell + listOf("-c", cmd)
        val output = runCommand(command, timeoutMs) ?: throw TimeoutException("Command could not be run or timed out: $cmd")
        return output.lines.joinToString("\n").trimEnd()
    }
}
