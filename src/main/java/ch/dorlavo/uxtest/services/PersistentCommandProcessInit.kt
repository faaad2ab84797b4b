/*
 * Prepares a persistent command session on Windows by installing a version-named PowerShell helper
 * script and dot-sourcing it into the session. onInit drives everything in order: it resolves the
 * detailed OS version, creates the script directory, lists existing Get-WlanBssid_*.ps1 files,
 * deletes those with older versions, and copies the bundled script if no file matches the app
 * version. It then checks that the file is non-empty, checks the execution policy, and loads the
 * script. Any failed step logs a message and returns early, so a failure never throws out of
 * onInit. Koin registers the class as a singleton and injects its dependencies lazily.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.errorLog
import ch.dorlavo.library.desktop.core.util.infoLog
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper

import io.github.z4kn4fein.semver.Version
import io.github.z4kn4fein.semver.VersionFormatException
import io.github.z4kn4fein.semver.toVersion

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.dsl.module
import tools.jackson.core.type.TypeReference

internal class PersistentCommandProcessInit : PersistentCommandProcess.OnProcessInit, KoinComponent {

    companion object {
        /**
         * Binds the init hook as a single shared instance, so every process that resolves
         * OnProcessInit gets the same object.
         */
        val module: Module = module {
            single<PersistentCommandProcess.OnProcessInit> { PersistentCommandProcessInit() }
        }
    }

    private val logger by lazy { createLogger() }

    private val resource : Resource by inject()
    private val version : VersionInfoData by inject()
    private val appData: AppData by inject()
    private val appSettings: AppSettings by inject()

    override fun onInit(process: PersistentCommandProcess) {
        // Cached system info from the settings wins; collecting it again only happens when the
        // settings hold none.
        val systemInfo = appSettings.systemInfo ?: GetSystemInfo.collect(false)

        if (systemInfo is SystemInfoWindows) {
            val osDetailedVersion = getOsDetailedVersion(systemInfo)
            if (osDetailedVersion == null) {
                logger.warnLog { "Couldn't get Windows detailed version!" }
                return
            }
            // The patch component of the dotted version is compared, e.g. "10.0.19045" gives patch
            // 19045, which passes the 10240 threshold.
            if (osDetailedVersion.toVersion().patch >= 10240) {
                val userProfile = Paths.get(System.getProperty("user.home"))
                val scriptDir = userProfile.resolve(".dorlavo")
                    .resolve("performance")
                    .resolve("scripts")
                // A false return means the directory could not be created and the error is already
                // logged.
                if (!createDirecoryStructure(scriptDir)) return

                val appVersion = version.appVersion.toVersion()
                // This listing is taken once and reused by both the removal and the copy step, so
                // it still includes files deleted just below.
                val existingScripts = scriptDir.listDirectoryEntries("Get-WlanBssid_*.ps1")
                logger.debugLog { "Found ${existingScripts.size} existing scripts." }

                removeOldScripts(existingScripts, appVersion)

                val scriptFile = scriptDir.resolve("Get-WlanBssid_$appVersion.ps1")
                logger.debugLog { "Script file: $scriptFile" }

                copyScriptFromResources(existingScripts, appVersion, scriptFile)

                // The copy step swallows its own errors, so this check is the only place a failed
                // or empty copy stops the load.
                if (!Files.isRegularFile(scriptFile) || Files.size(scriptFile) <= 0L) {
                    logger.errorLog { "Couldn't copy helper script to target directory!" }
                    return
                }

                logger.debugLog { "Loading PowerShell script into the session..." }
                if (canLoadPowerShellScript(process)) {
                    // Dot-sourcing keeps the script's definitions in the persistent session;
                    // single quotes are doubled because the path sits inside a PowerShell
                    // single-quoted string.
                    process.executeCommand(". '${scriptFile.toAbsolutePath().toString().replace("'", "''")}'").join()
                } else {
                    logger.warnLog { "Couldn't load the PowerShell script!" }
                }
            }
        }
    }

    private fun getOsDetailedVersion(systemInfo: SystemInfoWindows): String? {
        // The version stored on the system info is used as is; only a null value triggers a
        // PowerShell query.
        return if (systemInfo.osDetailedVersion == null) tryFetchDetailedOSVersion() else systemInfo.osDetailedVersion
    }

    private fun tryFetchDetailedOSVersion(): String? {
        return try {
            val task = OsCommandTask(
                "cmd",
                arrayOf(
                    "/c",
                    "powershell",
                    "-NoProfile",
                    "Get-CimInstance Win32_OperatingSystem | Select-Object Version | ConvertTo-Json"
                )
            )
            // Pins LANG for the child process before it runs.
            task.environment["LANG"] = "EN"
            task.execute()
            val output = task.getStdoutLines().joinToString("\n")
            // The anonymous subclass keeps the generic Map type available to Jackson at runtime.
            val typeReference = object : TypeReference<Map<String, Any>>() { }
            val mapper = createDefaultObjectMapper()
            val data = mapper.readValue(output, typeReference)
            // ConvertTo-Json of the selected property yields an object such as
            // {"Version":"10.0.19045"}, so the value is read by that key; any failure, including
            // bad JSON, yields null.
            data["Version"]?.toString()
        } catch (e: Exception) {
            logger.errorLog(e) { "Couldn't get Windows detailed version!" }
            null
        }
    }

    /**
     * Returns true when the directory already exists or was created, and false only when creation
     * throws.
     */
    private fun createDirecoryStructure(scriptDir: Path): Boolean {
        if (!scriptDir.isDirectory()) {
            try {
                logger.debugLog { "Creating required directory structure..." }
                Files.createDirectories(scriptDir)
            } catch (e: Exception) {
                logger.errorLog(e) { "Couldn't create the required directory structure! Reason: ${e.message}" }
                return false
            }
        }
        return true
    }

    private fun removeOldScripts(
        existingScripts: List<Path>,
        appVersion: Version
    ) {
        existingScripts
            .filter { scriptPath ->
                try {
                    // The glob guarantees the prefix, so "Get-WlanBssid_1.4.0" yields "1.4.0";
                    // with app version 1.5.0 that file is deleted, and an equal or newer one is
                    // kept.
                    val scriptVersion = scriptPath.nameWithoutExtension.substringAfter("Get-WlanBssid_", "0.0.0").toVersion()
                    if (scriptVersion < appVersion) {
                        return@filter true
                    }
                } catch (e: VersionFormatException) {
                    // A file whose suffix is not a valid version is logged and kept rather than
                    // deleted.
                    logger.warnLog(e) { "Couldn't parse version number from script file: $scriptPath" }
                }
                false
            }
            .forEach { scriptPath ->
                try {
                    logger.debugLog { "Deleting script file: $scriptPath" }
                    // Delete failures are logged per file, so one locked file does not stop the
                    // others from being removed.
                    Files.delete(scriptPath)
                } catch (e: Exception) {
                    logger.errorLog(e) { "Couldn't delete script file: $scriptPath" }
                }
            }
    }

    private fun copyScriptFromResources(
        existingScripts: List<Path>,
        appVersion: Version,
        scriptFile: Path
    ) {
        // Any listed name containing the version string counts as present and skips the copy.
        val foundScriptFile = existingScripts.find { scriptFile ->
            scriptFile.nameWithoutExtension.contains(appVersion.toString())
        }
        if (foundScriptFile == null) {
            try {
                logger.debugLog { "Copying helper script to target directory..." }
                val scriptData =
                    javaClass.getResourceAsStream("/scripts/Get-WlanBssid.ps1")!!.readAllBytes()
                // CREATE with TRUNCATE_EXISTING overwrites any leftover file of the same name
                // completely.
                Files.write(
                    scriptFile,
                    scriptData,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
                )
            } catch (e: Exception) {
                logger.errorLog(e) { "Couldn't copy helper script to target directory!" }
            }
        }
    }

    private fun canLoadPowerShellScript(process: PersistentCommandProcess): Boolean
    {
        // check PowerShell script execution policy
        val executionPolicy = process.executeCommand("Get-ExecutionPolicy").join()
        // Only output containing "Restricted" is handled; every other policy lets the script load
        // directly.
        if (executionPolicy.contains("Restricted")) {
            logger.warnLog { "The PowerShell execution policy is set to 'Restricted'!" }
            // The restriction is recorded in the app data even when loading is later allowed.
            appData.powerShellRestricted = true

            var runScript = false
            // A missing build resource counts as not allowed.
            val allowedByBuild = resource.getBoolean("allow.powershell-script-loading") ?: false
            logger.traceLog { "Allow PowerShell script loading (by override): $allowedByBuild" }
            logger.traceLog { "Allow PowerShell script loading (by user selection): ${appSettings.allowSignedPowerShellScripts}" }
            if (allowedByBuild || appSettings.allowSignedPowerShellScripts?:false) {
                logger.infoLog { "Allow PowerShell script loading (using the 'RemoteSigned' policy)." }
                // Setting this variable inside the session makes later script loading in the same
                // process use the RemoteSigned policy instead of the restricted one.
                process.executeCommand("\$Env:PSExecutionPolicyPreference=\"RemoteSigned\"").join()
                runScript =  true
            }
            return runScript
        }
        return true
    }
}
