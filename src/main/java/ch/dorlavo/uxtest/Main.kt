package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.defaultShapeIsRoundedRectangle
import ch.dorlavo.library.desktop.core.util.ExecutorHelper
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.SingleInstanceHelper
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.errorLog
import ch.dorlavo.library.desktop.core.util.getOS
import ch.dorlavo.library.desktop.core.util.infoLog
import ch.dorlavo.library.desktop.core.util.namedLogger
import ch.dorlavo.performanceapplet.fx.util.SpeedTestFxLogger
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetectionService
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetectionService
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.ReportService
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerService
import ch.dorlavo.speedtest.library.utils.network.WlanInformationService
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.koin.appModules
import ch.dorlavo.uxtest.koin.getKoinInstance
import ch.dorlavo.uxtest.koin.initKoinDI
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.PersistentCommandProcessExecHandler
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.services.WindowsPowershellChecker
import java.util.Locale
import java.util.concurrent.TimeUnit
import javafx.application.Application
import kotlin.system.exitProcess
import org.apache.logging.log4j.Logger

fun main(args: Array<String>) {
    mainDelegate(args)
}

fun mainDelegate(args: Array<String>) {
    // logger used during startup
    val logger by lazy<Logger> { "ch.dorlavo.uxtest.MainKt".namedLogger() }

    // setup internal execution and await
    ExecutorHelper.setAsyncThreadCount(4u)
    // Registered before the remaining setup steps run.
    ExecutorHelper.registerDefaultUncaughtExceptionHandler()

    // setup only allowing a single instance to be run at the same time
    SingleInstanceHelper.setup()

    // set system properties with precedence over JVM properties
    setupSystemProperties()

    // setup DI
    initKoinDI(*appModules)

    // get version info and log it
    val versionInfo: VersionInfoData = getKoinInstance<VersionInfoData>()
    // The lazy logger is first created here, after setupSystemProperties has set the log4j2
    // properties.
    logger.info("Version Info: $versionInfo")

    // set default locale
    versionInfo.appLocale?.let {
        logger.info("Setting default locale to app info locale $it")
        // Without an app locale, the JVM default locale stays in effect.
        Locale.setDefault(it)
    }

    // use rounded rectangles as default shape
    defaultShapeIsRoundedRectangle = true

    // check if other instance is still running
    val appData = getKoinInstance<AppData>()
    // A second instance is only flagged here; startup continues and the app still launches.
    if (!SingleInstanceHelper.lock()) {
        appData.hasOtherInstance = true
    }

    // setup speedtest plugin registry
    setupSpeedtestLibraryPluginRegistry()

    // check if powershell is disabled on windows and save it for future reference
    triggerPowershellCheck(appData, logger)

    // check if the persistent command process did not fail to often during pre-check and save it for future reference
    triggerPersistenceCmdProcessCheck(appData, logger)

    // check if the persistent command process fallback should be forced and save it for future reference
    checkForceFallbackPersistentCommandProcess(logger)

    // activateFallbackPersistentCommandProcess returns at once if the fallback is already active.
    if (getKoinInstance<Resource>().getBoolean("force.fallback.persistentCmdProcess") == true) {
        logger.infoLog { "Forcing fallback persistent command process." }
        activateFallbackPersistentCommandProcess()
        AnalyticsService.APP_FALLBACK_PERSISTENT_COMMAND_PROCESS_ACTIVATED.send()
    }

    // load theme setting
    Theming.setTheme(getKoinInstance<SettingsService>().selectedTheme)

    val appReady = getKoinInstance<AppReady>()

    // save MSI installation choice for future reference
    checkMSI(appReady)

    // save AppImage status for future reference
    checkAppImage(appReady)

    // track app start duration
    appReady.appStartDurationHandle = AnalyticsService.DURATION_APP_START

    // actually launch the application
    logger.info("dorlavo UX Test ${versionInfo.appVersionString(true, true)} is about to start.")
    // Must come after setupSystemProperties, because javafx.preloader is read at launch.
    // Application.launch blocks until the JavaFX application exits.
    Application.launch(App::class.java, *args)
    // Idle HTTP and pool threads would keep the process, and with it the single-instance lock, for
    // up to a minute after the window has closed.
    exitProcess(0)
}

// BEGIN actual launch helper

/**
 * Sets system properties with precedence over JVM properties and specific other needs.
 */
private fun setupSystemProperties() {
    // disable JMX
    System.setProperty("log4j2.disable.jmx", "true")

    // use the fx speedtest logger for the speedtest library
    System.setProperty("ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface", SpeedTestFxLogger::class.java.name)

    // set a custom preloader
    System.setProperty("javafx.preloader", AppPreloader::class.java.name)

    // enable preview features
    System.setProperty("javafx.enablePreview", "true")
    System.setProperty("javafx.suppressPreviewWarning", "true")

    // linux rendering embedded in the window manager
    if (getOS() == OS.LINUX) {
        System.setProperty("prism.linux.gtk.embeddedInWM", "true")
    }

    // setup native dll resolution for windows
    if (getOS() == OS.WINDOWS || getOS() == OS.WINDOWS_LEGACY) {
        // Both paths are relative to the working directory, separated by the Windows path
        // separator. Any value given on the command line is replaced.
        System.setProperty("java.library.path", "runtime\\bin;runtime\\lib")
    }
}

/**
 * Setup plugin registry for speedtest library to allow for library to use application services and overwriting
 * available implementations.
 */
private fun setupSpeedtestLibraryPluginRegistry() {
    // setup custom logger
    PluginRegistry[PluginKey.SpeedtestLogger] = getKoinInstance<SpeedtestLoggerService>()

    // setup custom report
    PluginRegistry[PluginKey.Report] = getKoinInstance<ReportService>()

    // add satellite detection using tooling from application
    PluginRegistry[PluginKey.SatelliteConnectionDetection] = getKoinInstance<SatelliteConnectionDetectionService>()

    // add vpn detection using tooling from application
    PluginRegistry[PluginKey.VPNDetection] = getKoinInstance<VPNDetectionService>()

    // add wlan information provider using tooling from application
    PluginRegistry[PluginKey.WlanInfo] = getKoinInstance<WlanInformationService>()
}

private fun triggerPowershellCheck(appData: AppData, logger: Logger) {
    // Stored even when false, so appData always holds the result of this check.
    appData.isPowershellMissing = WindowsPowershellChecker.isPowershellMissing()
    if (appData.isPowershellMissing) {
        logger.infoLog { "PowerShell is missing, activating fallback persistent command process." }
        activateFallbackPersistentCommandProcess()
    }
}

private fun triggerPersistenceCmdProcessCheck(appData: AppData, logger: Logger) {
    try {
        // use closes this pre-check process when the block ends, whatever happens. It is never put
        // into the PluginRegistry.
        PersistentCommandProcess.createForCurrentOs().use { persistentCmdProcess ->
            logger.infoLog { "Separate Persistent Command Process created." }

            persistentCmdProcess.start("pre-check")
            logger.infoLog { "Persistent Command Process started." }

            // Attached before the commands below run, so every pre-check execution reaches the
            // handler.
            persistentCmdProcess.onExecuteFinished(PersistentCommandProcessExecHandler)
            logger.infoLog { "Persistent Command Process execution listener attached." }

            val cmd = if (GetSystemInfo.collect(false) is SystemInfoWindows) {
                "chcp.com"
            } else {
                "pwd"
            }

            (0..10L)
                .map {
                    logger.debugLog { "Executing command $cmd." }
                    val executionResult = persistentCmdProcess.executeCommand(cmd, 500, TimeUnit.MILLISECONDS)
                    try {
                        Thread.sleep(100L)
                    } catch (e: InterruptedException) {
                        logger.debugLog { "Interrupted while sleeping." }
                        // Restore the interrupt flag so later code still sees it. The loop keeps
                        // going and the remaining commands are still sent.
                        Thread.currentThread().interrupt()
                    }
                    executionResult
                }.forEach { executionResult ->
                    runCatching { executionResult.get() as String }.onFailure { e ->
                        logger.errorLog(e) { "Failed to execute command $cmd!" }
                    }
                }

            // Logs both the app-data stats and the process's own statistics, so the failure-rate
            // decision below can be traced.
            logger.infoLog { "Pre-Check ended: app-data-stats=${appData.persistentCmdProcessStats} process-stats=${persistentCmdProcess.statistics}" }

            if (appData.persistentCmdProcessHasHighFailureRate) {
                logger.infoLog { "Persistent Command Process execution failed too often, activating fallback persistent command process." }
                activateFallbackPersistentCommandProcess()
            }
        }
    } catch (e: Exception) {
        // Any exception from creating, starting or running the pre-check ends up here. The
        // high-failure-rate check is then skipped.
        logger.error("Failed to attach Persistent Command Process execution listener!", e)
    }
}

private fun checkForceFallbackPersistentCommandProcess(logger: Logger) {
    // allow forcing the fallback via resource setting
    val isForceFallbackPersistentCmdProcess = getKoinInstance<Resource>().getBoolean("force.fallback.persistentCmdProcess")
    if (isForceFallbackPersistentCmdProcess == true) {
        logger.infoLog { "Forcing fallback persistent command process." }
        activateFallbackPersistentCommandProcess()
        AnalyticsService.APP_FALLBACK_PERSISTENT_COMMAND_PROCESS_ACTIVATED.send()
    }
}

private var isUsingFallbackPersistentCommandProcess = false

private fun activateFallbackPersistentCommandProcess() {
    // Powershell, failure-rate and forced checks may each call this. Only the first call replaces
    // the process; later calls return here.
    if (isUsingFallbackPersistentCommandProcess) {
        return
    }

    // close any existing persistent command process and replace it with the fallback implementation
    synchronized(PluginRegistry) {
        // The registered entry must be a PersistentCommandProcess, otherwise the cast throws.
        PluginRegistry.get(PluginKey.PersistentCommandProcess)?.let {
            PersistentCommandProcess.closeProcess(it as PersistentCommandProcess)
        }

        PluginRegistry[PluginKey.PersistentCommandProcess] = PersistentCommandProcess.createForCurrentOs(true).also {
            it.start("default-fallback")
        }
    }

    // Set only after the registry holds the new, started process. If create or start throws, a
    // later call tries again.
    isUsingFallbackPersistentCommandProcess = true
}

private fun checkMSI(appReady: AppReady) {
    val isMSI = when (getOS()) {
        // Only the exact string "true" counts. A missing property gives false.
        OS.WINDOWS, OS.WINDOWS_LEGACY -> System.getProperty("isMSI") == "true"
        else -> false
    }
    // remember whether the app was installed via MSI on windows
    appReady.isMSI = isMSI
}

private fun checkAppImage(appReady: AppReady) {
    val isAppImage = when (getOS()) {
        // An unset or empty APPIMAGE variable gives false.
        OS.LINUX -> System.getenv("APPIMAGE").isNullOrEmpty() == false
        else -> false
    }
    // remember whether the app runs as AppImage on linux
    appReady.isAppImage = isAppImage
}

// END actual launch helper
