/*
 * Receives a callback after each command run by a persistent command process and records its
 * execution and failure counts in shared app data. Once at least ten commands have run, it checks
 * whether the failure ratio reaches 0.45. The first time it does, it flags the high rate and
 * builds an analytics event with the ratio, plus, on Windows, the antivirus product names from a
 * PowerShell query with a WMIC fallback. It then sends that event on a background coroutine. The
 * one-time flag lives in this singleton, so later callbacks only update the counts.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.errorLog
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tools.jackson.module.kotlin.jsonMapper
import tools.jackson.module.kotlin.readValue

object PersistentCommandProcessExecHandler : PersistentCommandProcess.OnExecuteFinished, KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }
    private val appData: AppData by inject()
    private val appSettings: AppSettings by inject()

    /**
     * Set once the high-failure event is built; nothing here resets it, so the event fires at most
     * once for this object.
     */
    private var eventAlreadySent = false

    const val MIN_EXECUTIONS = 10L
    private const val FAILURES_THRESHOLD_PERCENTAGE: Double = 0.45

    override fun onExecuteFinished(
        process: PersistentCommandProcess,
        executionNumber: Long,
        totalFailures: Long,
        command: String,
        result: String?,
        error: Throwable?,
        queuedAt: LocalDateTime,
        startedAt: LocalDateTime?,
        endedAt: LocalDateTime,
    ) {
        // Duration is measured from startedAt, or from queuedAt when the command never started, so
        // it may include time spent waiting in the queue.
        logger.traceLog {
            "Persistent Command Process '${process.getId()}' finished with $executionNumber commands " +
                    "and $totalFailures errors. Duration: ${
                        Duration.between(
                            (startedAt ?: queuedAt).atZone(ZoneId.systemDefault()),
                            endedAt.atZone(ZoneId.systemDefault())
                        ).toMillis()
                    } ms\n" +
                    "Command: $command \n" +
                    "Result: ${result?.trim()} \n" +
                    "Error: $error"
        }

        // Updated on every callback, before the early returns, so the stored counts stay current
        // even below MIN_EXECUTIONS or after the event was sent.
        appData.persistentCmdProcessStats = Pair(executionNumber, totalFailures)

        if (executionNumber < MIN_EXECUTIONS)
            return

        if (eventAlreadySent)
            return

        val failurePercentage = totalFailures / executionNumber.toDouble()
        if (failurePercentage >= FAILURES_THRESHOLD_PERCENTAGE) {
            eventAlreadySent = true
            logger.warnLog { "High failure rate detected: $failurePercentage" }
            appData.persistentCmdProcessHasHighFailureRate = true

            val event = AnalyticsService.APP_HIGH_PERSISTENT_COMMAND_PROCESS_FAILURE_RATE
            event.addData("failure_rate", failurePercentage)

            // Uses the cached system info when present, otherwise collects it on this call.
            val isSystemWindows = (appSettings.systemInfo ?: GetSystemInfo.collect(false)) is SystemInfoWindows
            logger.debugLog { "Is System Windows? $isSystemWindows" }
            if (isSystemWindows) {
                // An empty result is dropped, so the event gets no AV field and
                // detectedAVSoftwareList keeps its previous value.
                tryFetchWindowsAVSoftware().takeIf { it.isNotEmpty() }?.let {
                    logger.warnLog { "Detected Windows AV software: ${it.joinToString(", ")}" }
                    event.addData("detected_windows_av_software", it.joinToString(", "))
                    appData.detectedAVSoftwareList = it
                }
            }

            logger.debugLog { "Sending event: $event" }
            // Launched in a new scope that is not kept, so the callback returns without waiting
            // for the send and nothing here can cancel it.
            CoroutineScope(Dispatchers.Default).launch { event.send() }
        } else {
            logger.traceLog { "Low failure rate detected: $failurePercentage" }
        }
    }

    fun tryFetchWindowsAVSoftware(): List<String> {
        val list: List<String>? = try {
            // Builds Name, Active, UpToDate and Path for each SecurityCenter2 antivirus product
            // and prints them as JSON; only Name is read below.
            val powerShellCommand = "Get-CimInstance -Namespace root/SecurityCenter2 -ClassName AntivirusProduct | " +
                    "ForEach-Object { [PSCustomObject]@{ Name = ${'$'}_.displayName; Active = " +
                    "if ((\\\"0x{0:x}\\\" -f ${'$'}_.productState) -match \\\"x\\d1\\\") { ${'$'}true } else { ${'$'}false }; " +
                    "UpToDate = if ((\\\"0x{0:x}\\\" -f ${'$'}_.productState).EndsWith(\\\"00\\\")) { ${'$'}true } else { ${'$'}false };" +
                    " Path = ${'$'}_.pathToSignedProductExe } } | ConvertTo-Json"

            val task = OsCommandTask(
                "cmd",
                "/c",
                "powershell",
                "-NoProfile",
                powerShellCommand
            ).apply {
                environment["LANG"] = "EN"
                setUseSingleProcess(false)
                execute()
            }
            val out = task.stdoutLines.joinToString("\n")
            val mapper = jsonMapper()

            when {
                // ConvertTo-Json gives one object for a single product and an array for several. A
                // lone object without Name yields null and so falls back to WMIC, while any other
                // output gives an empty list with no fallback.
                out.startsWith("{") && out.endsWith("}") -> {
                    mapper.readValue<Map<String, Any?>>(out)["Name"]?.toString()
                        ?.let { listOf(it) }
                }

                out.startsWith("[") && out.endsWith("]") -> {
                    mapper.readValue<List<Map<String, Any?>>>(out).mapNotNull { it["Name"]?.toString() }
                }

                else -> emptyList()
            }
        } catch (
            e: Exception
        ) {
            // Failures in running or parsing become null, which sends control to the WMIC query.
            logger.errorLog(e) { "Couldn't fetch Windows AV software: ${e.message}" }
            null
        }

        // Fall back to WMIC when the PowerShell query failed or returned no name
        return list ?: try {
            val task = OsCommandTask(
                "wmic",
                "/namespace:\\\\root\\securitycenter2",
                "path",
                "antivirusproduct",
                "get",
                "displayname"
            ).apply {
                environment["LANG"] = "EN"
                setUseSingleProcess(false)
                execute()
            }
            // Output is a header line, then names. Example: "DisplayName", "Example AV", ""
            // becomes ["Example AV"] once the header and blank lines are removed.
            task.stdoutLines
                .map { it.trim() }
                .filterNot { it.lowercase().contains("displayname") || it.isEmpty() }
        } catch (e: Exception) {
            logger.errorLog(e) { "Couldn't fetch Windows AV software: ${e.message}" }
            emptyList()
        }
    }

}
