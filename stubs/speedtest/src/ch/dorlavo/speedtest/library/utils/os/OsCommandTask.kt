// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

import java.io.IOException

/**
 * Runs one operating-system command and keeps its output. By default it runs as its own process; with
 * [setUseSingleProcess] true it is handed as one command line to the shared [PersistentCommandProcess].
 */
class OsCommandTask(private val command: List<String>) {
    constructor(cmd: String, args: Array<String>) : this(listOf(cmd) + args)
    constructor(cmd: String, firstArg: String, vararg moreArgs: String) : this(listOf(cmd, firstArg) + moreArgs)

    /** Variables added to the command's environment. */
    val environment: MutableMap<String, String> = HashMap()
    private var useSingleProcess = false

    @get:JvmName("stdoutLinesValue")
    var stdoutLines: List<String> = emptyList()
        private set

    fun getStdoutLines(): List<String> = stdoutLines

    fun setUseSingleProcess(useSingleProcess: Boolean) {
        this.useSingleProcess = useSingleProcess
    }

    /** Runs the command and waits for it; throws if it cannot be run, times out or fails. */
    fun execute() {
        if (useSingleProcess) {
            stdoutLines = PersistentCommandProcess.getProcess().executeCommand(command.joinToString(" ")).join().lines()
            return
        }
        val output = runCommand(command, 60_000, environment, mergeErrors = false)
            ?: throw IOException("Command could not be run or timed out: $command")
        stdoutLines = output.lines
        if (output.exitCode != 0) throw IOException("Command $command failed with exit code ${output.exitCode}")
    }
}
