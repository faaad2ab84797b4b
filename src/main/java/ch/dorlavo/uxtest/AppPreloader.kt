/*
 * Runs the startup window of a JavaFX desktop app and starts the asynchronous work the app needs
 * before its main window opens. start builds a transparent, rounded stage. It shows a license
 * agreement when the agreement is unaccepted on a non-Windows system, and otherwise a small splash
 * view. The start routine runs either when the stage is shown or after the license is accepted. It
 * starts a watchdog timer, registers handleInitChange on the shared AppReady object and launches
 * the settings and preference loads. Once AppReady reports that both loads are done,
 * handleInitChange starts the reference server setup, and after that the network, satellite and
 * system info tasks, and then marks the preloader ready. The UI fields set in defaultUI are read
 * by the timer thread through execOnFx, and handleClose tears everything down in a fixed order
 * before Platform.exit.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.imageview
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import ch.dorlavo.library.desktop.core.ui.defaultRoundedArcValue
import ch.dorlavo.library.desktop.core.ui.defaultShapeIsRoundedRectangle
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.ui.utils.WindowSetup
import ch.dorlavo.library.desktop.core.util.Constants
import ch.dorlavo.library.desktop.core.util.ExecutorHelper
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.doAsynchronously
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.infoLog
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.util.CustomTrust
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.os.EncodingDetection
import ch.dorlavo.speedtest.library.utils.os.FallbackPersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.model.printToLog
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.AppInitService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.ResourceInitializer
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.services.WindowSetupService
import ch.dorlavo.uxtest.services.getOsLanguage
import ch.dorlavo.uxtest.ui.TrayMenuHelper
import ch.dorlavo.uxtest.ui.root.licence.License
import ch.dorlavo.uxtest.utils.CSS
import ch.dorlavo.uxtest.utils.shutdownClient

import com.sun.glass.ui.Application

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicLong

import javafx.application.ColorScheme
import javafx.application.Platform
import javafx.application.Preloader
import javafx.geometry.Bounds
import javafx.geometry.Insets
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.Stage
import javafx.stage.StageStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import org.kordamp.ikonli.materialdesign2.MaterialDesignW

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Acts as the JavaFX Preloader, with its collaborators supplied by Koin; every `by inject()`
 * property is resolved on first access, not at construction.
 */
class AppPreloader : Preloader(), KoinComponent {

    internal val logger by lazy { createLogger(this) }

    private val version: VersionInfoData by inject()
    private val appReady: AppReady by inject()
    private val appData: AppData by inject()
    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    private val resourceInitializer: ResourceInitializer by inject()
    internal val performanceDB: PerformanceDBService by inject()
    private val settingsService: SettingsService by inject()
    private val serverListService: ServerListService by inject()
    private val appInitService: AppInitService by inject()
    private val netInfoService: NetworkInfoService by inject()
    private val windowSetupService: WindowSetupService by inject()

    /**
     * Assigned first thing in start; the notification handlers and handleClose read it, so they
     * rely on start having run.
     */
    private lateinit var stage: Stage

    /**
     * These three are assigned only inside defaultUI; the timer task writes closeBox and
     * infoLabel, so defaultUI must run before prepareTimer, which both start paths ensure.
     */
    private lateinit var closeBox: HBox
    private lateinit var closeButton: Button
    private lateinit var infoLabel: Label

    /**
     * Written by prepareTimer on the calling thread and read by the Timer thread, hence the atomic
     * holder.
     */
    private val appStartTimestampMs = AtomicLong()
    /**
     * A single java.util.Timer; after cancelTimer calls cancel(), it cannot schedule tasks again.
     */
    private val timer = Timer()

    /**
     * Builds the stage and scene and chooses between the license view and the splash view; the
     * start routine is wired so that it runs exactly one way, either on showing or from the
     * license callback.
     */
    override fun start(primaryStage: Stage) {
        stage = primaryStage
        Thread.currentThread().name = "fx-main"
        logger.infoLog { "Linkscope Desk ${version.appVersionString(true, true)} Preloader is starting." }

        // Sets the name of the native glass application object to the product name plus version.
        Application.GetApplication().name = "Linkscope Desk ${version.appVersion}"

        // A stored language replaces the default before resources are initialized, so the
        // following string lookups use it.
        settingsService.getStoredLanguageOrNull()?.let { appSettings.language = it }
        val licensePreference = settingsService.isAgreementAccepted

        // A non-detailed system info snapshot; here it only decides whether the host is Windows.
        val info = GetSystemInfo.collect(false)

        // Must precede the getSafeString and getBinding calls below, which read from the
        // initialized resource.
        resourceInitializer.initializeResource()

        primaryStage.apply {
            initStyle(StageStyle.TRANSPARENT)
            title = resource.getSafeString("menu.basic.hyperlink.speedtest.dorlavo")
            // The binding keeps the title in step with later language changes.
            titleProperty().bind(resource.getBinding("menu.basic.hyperlink.speedtest.dorlavo"))
            minWidth = 400.0
            minHeight = 170.0
            icons.add(Image(AppPreloader::class.java.getResourceAsStream("/res/icon_neu.png")))
        }

        val pane = BorderPane().apply {
            styleClass += "preloader-root"
            background = Background.EMPTY
            style =
                "-fx-border-color: -new-color-text; -fx-border-radius: ${defaultRoundedArcValue}px; -fx-border-width: 1px;"

            // The clip arc adds 14 only for the rounded style; for example, an arc value of 10
            // with the rounded style gives 24, and with the other style gives 10.
            val arc = defaultRoundedArcValue + if (defaultShapeIsRoundedRectangle) 14 else 0
            // Binding the clip size to the pane keeps the rounded corners right when the pane
            // resizes.
            shape = javafx.scene.shape.Rectangle()
                .also { rect ->
                    rect.widthProperty().bind(widthProperty())
                    rect.heightProperty().bind(heightProperty())
                    rect.arcWidth = arc
                    rect.arcHeight = arc
                }
        }

        // Windows hosts never see the license view here; the other systems see it until the
        // agreement is stored as accepted.
        if (!licensePreference && info !is SystemInfoWindows) {
            showLicenseUI(pane, primaryStage)
        } else {
            defaultUI(pane, primaryStage)
        }

        // The returned WindowSetup supplies the screen used to center the stage in
        // handleLayoutChanges.
        val windowSetup = windowSetupService.readAndApply(primaryStage)

        // Recenters the stage whenever the pane's layout bounds change, for example when the
        // license view is swapped for the splash view.
        pane.layoutBoundsProperty().addListener { _, _, n ->
            handleLayoutChanges(windowSetup, primaryStage, n)
        }

        // Negative sizes let the scene take the pane's preferred size.
        val scene = Scene(pane, -1.0, -1.0).also { s ->
            s.fill = Color.TRANSPARENT
            s.stylesheets +=
                Constants.CSS_RESOURCES.map { it.toExternalForm() } +
                        CSS.DEFAULT_RESOURCES.map { it.toExternalForm() }
            // The dark stylesheet is appended last, so its rules come after the default sheets.
            if (isDarkTheme())
                s.stylesheets += "/res/application_dark.css"
        }
        primaryStage.scene = scene

        // This is the same condition as the splash branch above; on the license path, the routine
        // is started from the License callback instead.
        if (licensePreference || info is SystemInfoWindows) {
            primaryStage.setOnShowing { triggerOnStartRoutine() }
        }
        primaryStage.setOnHidden { cancelTimer() }
    }

    /**
     * The && binds tighter than ||, so the result is true for an explicit DARK theme, or for
     * SYSTEM while the platform reports a dark scheme.
     */
    private fun isDarkTheme(): Boolean =
        Theming.theme == Theming.Theme.DARK || Theming.theme == Theming.Theme.SYSTEM && Platform.getPreferences().colorScheme == ColorScheme.DARK

    /**
     * The max size equals the stage's min size of 400 by 170, so the splash window has a fixed
     * size.
     */
    private fun defaultUI(pane: BorderPane, stage: Stage) {
        stage.maxWidth = 400.0
        stage.maxHeight = 170.0

        // Stays hidden until the timer sees 20 seconds pass; the growing region pushes the close
        // button to the right edge.
        pane.top = HBox().apply {
            closeBox = this
            isVisible = false
            region { setHgrow(Priority.ALWAYS) }
            children += createMaterialButton(MaterialDesignW.WINDOW_CLOSE, size = 20, color = Theming.colorSecurity) {
                closeButton = this
                styleClass += "header"
                // Binding managed to visible makes a hidden button take no layout space.
                managedProperty().bind(visibleProperty())
                // Fires the window close event for the button and then runs the full shutdown.
                action {
                    fireWindowCloseEvent(this@createMaterialButton)
                    handleClose()
                }
            }
        }

        pane.center = VBox(10.0).apply {
            padding = Insets(12.0, 60.0, 0.0, 60.0)

            hbox(20.0) {
                imageview {
                    isPreserveRatio = true
                    fitHeight = 84.0
                    // The white logo variant is used on dark themes so that it stays readable.
                    val imagePath = if (!isDarkTheme()) "/res/dorlavo_performance_new.png" else "/res/dorlavo_performance_new_white.png"
                    image = Image(AppPreloader::class.java.getResourceAsStream(imagePath))
                }
                children += DorlavoIcon(4).apply {
                    iconScaleX = 0.08
                    iconScaleY = 0.08
                    translateY = -12.0
                }
            }
        }

        // Hidden at first; the timer shows it after 10 seconds and replaces its text with the
        // warning after 20 seconds.
        pane.bottom = Label().apply {
            infoLabel = this
            isVisible = false
            isWrapText = true
            padding = insets(10)
            setPaddingBottom(2.0)
            textAlignment = TextAlignment.CENTER
            text = resource.getSafeString("preloader.longStart.msg.info")
        }
    }

    /**
     * Enlarges the max size to 640 by 480 for the agreement text and clears the splash parts of
     * the pane.
     */
    private fun showLicenseUI(pane: BorderPane, stage: Stage) {
        stage.maxWidth = 640.0
        stage.maxHeight = 480.0

        Theming.loadAdditionalFonts()
        // Stores the user's choice. Acceptance rebuilds the pane as the splash view, overwriting
        // top, center and bottom, and starts the routine; a refusal closes the app.
        val license = License { b ->
            settingsService.isAgreementAccepted = b
            if (b) {
                defaultUI(pane, stage)
                triggerOnStartRoutine()
            } else {
                fireWindowCloseEvent(pane)
                handleClose()
            }
        }

        pane.top = pane.hbox(10.0) {
            padding = insets(10.0, 10.0, 0.0, 10.0)
            label(translate("menu.about.userAgreement", resource)) {
                styleClass += "textHeader"
            }
        }
        pane.bottom = null
        pane.center = VBox().apply {
            setPaddingAll(10.0)
            children += license.initAndBuild()
        }
    }

    /**
     * The timer comes first, so the elapsed time counts from before the startup tasks are
     * launched.
     */
    private fun triggerOnStartRoutine() {
        prepareTimer()
        handleOnShowing()
    }

    /**
     * If the preloader is not ready show the window.
     */
    override fun handleProgressNotification(info: ProgressNotification?) {
        // Shows the stage on a progress value other than 1.0 while it is hidden; a value of
        // exactly 1.0 never opens it.
        if (info!!.progress != 1.0 && !stage.isShowing) {
            stage.show()
        }
    }

    /**
     * Handles notifications that the application sends to the preloader. BEFORE_LOAD raises the
     * stage, every other state type hides it, and progress notifications are only traced.
     */
    override fun handleApplicationNotification(info: PreloaderNotification?) {
        when (info) {

            is StateChangeNotification -> {
                when (info.type) {
                    StateChangeNotification.Type.BEFORE_LOAD -> {
                        logger.infoLog { "Application Preloader is showing." }
                        stage.toFront()
                    }

                    else -> {
                        logger.infoLog { "Application Preloader is hiding." }
                        stage.hide()
                    }
                }
            }

            is ProgressNotification -> logger.traceLog { "Ignore progress notification event: $info" }
        }
    }

    /**
     * Centers the stage on the screen's visual bounds; for example, bounds from 0 to 1920 give a
     * center of 960, so a 400-wide pane puts x at 760. Both sides must be at most 10 for the early
     * return to apply.
     */
    private fun handleLayoutChanges(windowSetup: WindowSetup, stage: Stage, bounds: Bounds) {
        // Ignore layout bounds until the content has a real size.
        if (bounds.height <= 10.0 && bounds.width <= 10.0) return
        val rectangle = windowSetup.screen.visualBounds
        val horizontalCenter: Double = rectangle.minX + (rectangle.maxX - rectangle.minX) / 2
        val verticalCenter: Double = rectangle.minY + (rectangle.maxY - rectangle.minY) / 2
        stage.x = horizontalCenter - bounds.width / 2
        stage.y = verticalCenter - bounds.height / 2
    }

    /**
     * The callback is registered before the async loads are launched, so a state change they cause
     * is not missed.
     */
    private fun handleOnShowing() {
        // React to changes of the init state.
        appReady.onInitChange = ::handleInitChange

        // prepare persistent command process...
        preparePersistentCommandProcess()

        triggerAnalyticsInitAndSendAppStartEvent()

        triggerReadSettings()

        triggerReady()
    }

    /**
     * Runs every second from time zero. The 20-second check comes first in the else-if chain: at
     * 15 seconds only the info label appears, and from 20 seconds on the close box and the warning
     * text appear.
     */
    private fun prepareTimer() {
        appStartTimestampMs.set(System.currentTimeMillis())
        logger.debugLog { "Schedule Timer." }
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (System.currentTimeMillis() - appStartTimestampMs.get() >= 20.seconds.inWholeMilliseconds) {
                    execOnFx {
                        closeBox.isVisible = true
                        infoLabel.text = resource.getSafeString("preloader.longStart.msg.warning")
                    }
                } else if (System.currentTimeMillis() - appStartTimestampMs.get() >= 10.seconds.inWholeMilliseconds) {
                    execOnFx {
                        infoLabel.isVisible = true
                    }
                }
            }
        }, 0, 1.seconds.inWholeMilliseconds)
    }

    /**
     * Discards any pending runs when the stage is hidden.
     */
    private fun cancelTimer() {
        logger.debugLog { "Cancelling Timer." }
        timer.cancel()
    }

    /**
     * Marks the app as closing, frees resources and the tray menu, sends the close analytics, then
     * stops executors and clients before exiting JavaFX.
     */
    private fun handleClose() {
        logger.infoLog { "Linkscope Desk is closing" }
        appData.isClosingApp = true

        resource.dispose()

        TrayMenuHelper.hideAWTTrayMenu()

        logger.infoLog { "Application Main window is hiding. The application will exit now." }
        AnalyticsService.APP_CLOSE.addData {
            this["app_language"] = resource.locale?.language ?: "unknown"
            this["app_size"] = "${stage.height},${stage.width}"
            this["app_position"] = "${stage.x},${stage.y}"
            this["app_maximised"] = stage.isMaximized
            this["show_menu"] = appData.isMenuVisible
            // runBlocking holds the calling thread until the tray setting has been read.
            this["show_tray"] = runBlocking { settingsService.isTrayVisible() }
        }
            .send()

        // The lifetime handle is sent once and then cleared, so a later close cannot send it
        // again.
        appData.appLifetimeDurationHandle?.let { handle -> handle.duration()?.send() }
        appData.appLifetimeDurationHandle = null

        // Disposed only after the close and lifetime events have been handed to send().
        get<AnalyticsService>().dispose()

        logger.traceLog { "Shutdown all executors." }
        ExecutorHelper.shutdown()

        // Shuts down each client registered in the trust mapping, keyed by its mapping key.
        CustomTrust.getClientMapping().forEach { (key, c) -> c.shutdownClient(key) }

        Platform.exit()
    }

    /**
     * Called by AppReady with three flags and works in two phases. With settings read and ready
     * but the server not done, it launches a server init; once all three are true, it starts the
     * network, satellite and system info tasks and sets isPreloaderReady. Each qualifying call
     * launches these again.
     */
    internal fun handleInitChange(readSettings: Boolean, ready: Boolean, serverInitDone: Boolean) {
        logger.traceLog {
            @Suppress("KotlinConstantConditions")
            String.format(
                Locale.ENGLISH,
                "Is the Desktop environment ready? READ_SETTINGS:%b && READY:%b ==> DONE:%b",
                readSettings,
                ready,
                readSettings && ready
            )
        }
        logger.traceLog(String.format(Locale.ENGLISH, "SERVER_INIT_DONE:%b", serverInitDone))

        if (readSettings && ready && !serverInitDone) {
            logger.debugLog { "Try to init the appropriate reference server." }
            triggerInitServer()
        }

        if (readSettings && ready && serverInitDone) {
            triggerInitNetworkInfoTask()
            triggerSatelliteConnectionDetection()
            triggerGetSystemInfo()
            appReady.isPreloaderReady = true
        } else {
            logger.debugLog { "We are not ready yet. Waiting for the next init cycle." }
        }
    }

    /**
     * Errors are logged and not rethrown, so a failing process setup never stops the rest of
     * handleOnShowing.
     */
    private fun preparePersistentCommandProcess() {
        // Prepare/initialize the persistent command process early on if it is used later on.
        try {
            // A registry entry of another type throws on the cast and lands in the outer catch.
            val process = PluginRegistry.get(PluginKey.PersistentCommandProcess) as PersistentCommandProcess?
            var processRunning = process?.isRunning ?: false
            logger.debugLog { "Is the Persistent Command Process already running: $processRunning" }

            if (processRunning.not()) {
                // let the class PersistentCommandProcess initiate the process itself...
                processRunning = try {
                    // Reached when the registry has no process or its process is not running; a
                    // failure here counts as not running.
                    PersistentCommandProcess.getProcess().isRunning
                } catch (e: Exception) {
                    logger.warn("Couldn't check if the Persistent Command Process is running.", e)
                    false
                }
            }
            logger.debugLog { "The Persistent Command Process is running: $processRunning" }
        } catch (e: Exception) {
            logger.warn("Caught an exception while trying to prepare the persistent command process.", e)
        }
    }


    /**
     * Sends APP_START only when a UserId preference exists; without one, the block does nothing
     * beyond the success log.
     */
    private fun triggerAnalyticsInitAndSendAppStartEvent() {
        doAsynchronously(
            doOnException = { logger.error("A problem occurred while trying to initialize Analytics Service asynchronously.", this) },
            doOnSuccess = { logger.infoLog { "Analytics Service initialized asynchronously. APP_START event send." } }) {
            get<PerformanceDAO>().getPreference<Long>("UserId")?.also {
                appSettings.userId = it
                AnalyticsService.APP_START.addData {
                    val info = appSettings.systemInfo ?: GetSystemInfo.collect(false)
                    // Detailed or null info goes into the per-OS branch. On Linux, a detailed name
                    // N with kernel K gives "N K", and without a name just "K". Any null result
                    // falls back to SystemDetection.systemVersion.
                    val version = when {
                        info == null || info.detailed -> when (info) {
                            is SystemInfoWindows -> info.osDetailedVersion ?: info.osVersion
                            is SystemInfoMac -> info.osProductVersion ?: info.osVersion
                            is SystemInfoLinux -> info.osDetailedName?.let { "$it " }.orEmpty() + (info.kernelRelease
                                ?: info.osVersion)

                            else -> null
                        }

                        else -> info.osVersion
                    }

                    this["os_name"] = info?.classifiedOsName ?: SystemDetection.systemName
                    this["os_arch"] = info?.classifiedOsArchitecture ?: SystemDetection.systemArchitecture
                    this["os_version"] = version
                        ?: SystemDetection.systemVersion
                    // runBlocking is used here on the asynchronous worker, not on the FX thread.
                    this["os_language"] = runBlocking { settingsService.getOsLanguage() } ?: "unknown"

                    // Each installer flag is reported only for the OS it applies to.
                    if (info is SystemInfoWindows) this["is_msi"] = appReady.isMSI
                    if (info is SystemInfoLinux) this["is_appimage"] = appReady.isAppImage
                }
                    .send()
            }
        }
    }

    /**
     * An encoding detection failure is only logged; hasReadSettings is set only when
     * loadMeasurementSettings completes, so an exception leaves the flag unset.
     */
    private fun triggerReadSettings() {
        doAsynchronously(
            doOnException = { logger.error("A problem occurred while reading the settings (during READ SETTINGS).", this) },
            doOnSuccess = { appReady.hasReadSettings = true }) {
            try {
                EncodingDetection.initCharsetDetection()
            } catch (e: Exception) {
                logger.warn("Caught an exception while trying to detect the console encoding", e)
            }
            settingsService.loadMeasurementSettings()
        }
    }

    /**
     * The success callback receives the loaded settings, possibly null, as its receiver and logs
     * them before setting ready, which lets AppReady call handleInitChange.
     */
    private fun triggerReady() {
        doAsynchronously(
            doOnException = { logger.error("A problem occurred while reading the preferences (during READY).", this) },
            doOnSuccess = {
                this?.printToLog(logger)
                get<BufferBloatSettings>().printToLog(logger, "BufferBloat")
                appReady.ready = true
            }) {
            settingsService.loadAppSettings()
        }
    }

    /**
     * A failed server list fetch is only logged; initServer is still attempted afterwards.
     */
    private fun triggerInitServer() {
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
            val serverList = serverListService.fetchServerList()
            if (serverList != null) {
                logger.infoLog { "Server list was fetched successfully." }
            } else {
                logger.warnLog { "Couldn't fetch the server list." }
            }
            val init = appInitService.initServer()
            if (!init) logger.warnLog { "Selected Server initialization failed!" }
        }
    }

    /**
     * Network info and VPN detection run as two independent coroutines; the VPN result is stored
     * on appData.
     */
    private fun triggerInitNetworkInfoTask() {
        logger.debugLog { "Trigger network info initialization." }
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
            netInfoService.getOrInitializeNetworkInfo()
        }
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
            appData.vpn = VPNDetection.check()
            logger.infoLog { "VPN Detection returned: IPv4 ${appData.vpn?.ipv4?.type}, IPv6 ${appData.vpn?.ipv6?.type}, unclassified ${appData.vpn?.unclassified?.type}" }
        }
    }

    private fun triggerSatelliteConnectionDetection() {
        logger.debugLog { "Trigger satellite connection detection." }
        doAsynchronously {
            // Probes the selected server's host, falling back to a fixed public host when no
            // server is selected.
            val target = appSettings.selectedServer?.hostname ?: "www.google.com"
            appSettings.satelliteDetectionResult = SatelliteConnectionDetection.check(target, 5)
            logger.infoLog { "Satellite detection resulted in ${appSettings.satelliteDetectionResult}" }
        }
    }

    /**
     * Collects detailed system info only if none is stored yet, falling back to non-detailed info
     * on failure and timing only the collection. The extra process setup then runs only for
     * detailed info and a registry process that is not the fallback.
     */
    private fun triggerGetSystemInfo() {
        logger.debugLog { "Trigger system info retrieval." }
        doAsynchronously {
            fun logSystemInfo() {
                logger.info("Detected System Info: ${appSettings.systemInfo}")
            }

            if (appSettings.systemInfo == null) {
                val timeSource = TimeSource.Monotonic.markNow()
                try {
                    appSettings.systemInfo = GetSystemInfo.collect(true)
                } catch (e: Exception) {
                    logger.error("Failed to collect system info! Falling back to not detailed info.", e)
                    appSettings.systemInfo = GetSystemInfo.collect(false)
                }
                logSystemInfo()
                val duration = timeSource.elapsedNow()
                logger.debugLog { "GetSystemInfo took a duration of $duration" }
            } else logSystemInfo()

            if (appSettings.systemInfo?.detailed == true) {
                if (PluginRegistry.get(PluginKey.PersistentCommandProcess) !is FallbackPersistentCommandProcess) {
                    logger.debugLog { "Executing additional Persistent Command Process initialization." }
                    try {
                        get<PersistentCommandProcess.OnProcessInit>().onInit(PersistentCommandProcess.getProcess())
                    } catch (e: Exception) {
                        logger.error("Failed to execution additional Persistent Command Process initialization!", e)
                    }
                } else {
                    logger.infoLog { "Fallb Persistent Command Process cannot be initialized. Skipping additional initialization." }
                }
            } else logger.debugLog { "System info is not detailed. Skipping additional Persistent Command Process initialization." }
        }
    }
}
