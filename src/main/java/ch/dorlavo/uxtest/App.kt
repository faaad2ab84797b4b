/*
 * Acts as the JavaFX entry point. It waits for the preloader, asks for confirmation if another
 * instance is running, restores the saved window setup, and builds the root UI and scene with
 * theme switching, key combinations and close handling. The first time the stage is shown, it
 * sends start-up analytics and launches background work: resending leftover results, an optional
 * automatic measurement, an update check, a PowerShell policy prompt and the tray-menu question.
 * Every close request goes through handleExitWithDialog, which shows a closing notice and starts
 * handleExit; that method aborts measurements, saves window state, releases services and finally
 * calls Platform.exit. Subscriptions and the settings registration are kept in fields so that
 * later steps can cancel them.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.defaultBackgroundRadius
import ch.dorlavo.library.desktop.core.ui.defaultRoundedArcValue
import ch.dorlavo.library.desktop.core.ui.defaultShapeIsRoundedRectangle
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.keys.DefaultKeyCombinations
import ch.dorlavo.library.desktop.core.ui.keys.registerKeyCombinationHandler
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.Constants
import ch.dorlavo.library.desktop.core.util.ExecutorHelper
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.doAsynchronously
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.performanceapplet.fx.util.CustomTrust
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.koin.stopKoin
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.BufferBloatResultsService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.PerformanceResultsService
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.services.UpdateService
import ch.dorlavo.uxtest.services.WindowSetupService
import ch.dorlavo.uxtest.ui.MessageDialog
import ch.dorlavo.uxtest.ui.TrayMenuHelper
import ch.dorlavo.uxtest.ui.buildAcceptDialog
import ch.dorlavo.uxtest.ui.root.Root
import ch.dorlavo.uxtest.utils.CSS
import ch.dorlavo.uxtest.utils.doAsyncInDaemonWithTimeout
import ch.dorlavo.uxtest.utils.shutdownClient
import io.github.z4kn4fein.semver.toVersion
import java.util.UUID
import javafx.application.Application
import javafx.application.ColorScheme
import javafx.application.Platform
import javafx.application.Preloader
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.image.Image
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.kordamp.ikonli.materialdesign2.MaterialDesignP

/**
 * Services are injected lazily through Koin, so each is resolved the first time its field is read,
 * and a Koin context must exist by then. The mutable fields carry state between start-up, theme
 * handling and shutdown.
 */
class App : Application(), KoinComponent {
  companion object {
    /**
     * Identifier of the closing notice. handleExitWithDialog checks it to swallow repeated close
     * requests, and handleExit excludes it when closing every other dialog, so the notice stays
     * visible during shutdown.
     */
    const val APP_CLOSE_DIALOG_ID = "app-close-dialog"

    /**
     * Static entry so the JVM can launch the class directly; all work is handed to mainDelegate.
     */
    @JvmStatic
    fun main(args: Array<String>) = mainDelegate(args)
  }

  /**
   * Created on first use; internal visibility lets other code in the module log through this
   * instance.
   */
  internal val logger by lazy { createLogger() }
  private val version by inject<VersionInfoData>()

  private val appReady by inject<AppReady>()
  private val appSettings by inject<AppSettings>()
  private val appData by inject<AppData>()

  private val resource by inject<Resource>()
  private val windowSetupService by inject<WindowSetupService>()
  private val analytics by inject<AnalyticsService>()

  private val settingsService by inject<SettingsService>()
  private val updateService by inject<UpdateService>()

  /**
   * Internal visibility gives other code in the module access to the preference store that the
   * tray handling and the analytics here read from.
   */
  internal val performanceDB by inject<PerformanceDBService>()
  private val performanceResults by inject<PerformanceResultsService>()
  private val bufferBloatResults by inject<BufferBloatResultsService>()

  private val performance by inject<PerformanceService>()
  private val bufferBloat by inject<BufferBloatService>()

  /**
   * Cleared at the end of the first onShown, so start-up analytics and the background tasks run
   * once even if the stage is hidden and shown again.
   */
  private var showingUpTheFirstTime: Boolean = true

  /**
   * Live only while the theme is SYSTEM. It is replaced on each switch to SYSTEM and cancelled
   * when an explicit dark or light theme is chosen, or on exit.
   */
  private var colorSchemeSubscription: Subscription? = null
  private var themeSubscription: Subscription? = null
  private var updateSubscription: Subscription? = null

  /**
   * Key of the listener added by triggerPowerShellCheck; onPowerShellCheck uses it to unregister
   * that listener once its check has run.
   */
  private var appSettingRegistration: UUID? = null

  /**
   * Runs before start, as the JavaFX lifecycle orders it, so the extra fonts are loaded before any
   * scene is built.
   */
  override fun init() {
    Theming.loadAdditionalEmojiFonts()
  }

  override fun start(primaryStage: Stage) {
    // initStyle is only allowed before a stage is first shown, so it is set before any waiting on
    // the preloader.
    primaryStage.initStyle(StageStyle.EXTENDED)

    // If the preloader has already reported ready, the BEFORE_START notification is sent through
    // doAsynchronously and internalStart runs in its success callback. Otherwise a callback is
    // stored so the same two steps run once the preloader becomes ready.
    if (appReady.isPreloaderReady) {
      doAsynchronously(
          doOnSuccess = {
            internalStart(primaryStage)
          }) {
            notifyPreloader(
                Preloader.StateChangeNotification(
                    Preloader.StateChangeNotification.Type.BEFORE_START))
          }
    } else {
      appReady.onPreloaderReady = {
        notifyPreloader(
            Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START))
        internalStart(primaryStage)
      }
    }
  }

  private fun internalStart(primaryStage: Stage) {
    // When another instance is detected, start-up continues only if the user explicitly picks YES.
    if (appData.hasOtherInstance) {
      val dialog =
          Alert(
              Alert.AlertType.CONFIRMATION,
              resource.getString("dialog.otherinstance.title"),
              ButtonType.YES,
              ButtonType.NO)
      dialog.title = resource.getString("dialog.otherinstance.title")
      dialog.headerText = resource.getString("dialog.otherinstance.short")
      dialog.contentText = resource.getString("dialog.otherinstance.message")

      (dialog.dialogPane.scene.window as Stage).icons.add(
          Image(App::class.java.getResourceAsStream("/res/icon.png")))

      // Blocks in a nested event loop until the alert is closed.
      val result = dialog.showAndWait()

      // An empty Optional means the alert was dismissed without pressing a button, which is
      // treated like NO.
      if (result.isEmpty || result.get() != ButtonType.YES) {
        // The preloader receives the same notification it gets on a normal start before the
        // process ends.
        notifyPreloader(
            Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START))
        primaryStage.close()
        Platform.exit()
        // exitProcess stops the JVM at once, so nothing after this point runs when the second
        // instance is declined.
        exitProcess(0)
      }
    }

    // Stored in AppData for other components that need the host services and the main stage.
    appData.hostServices = hostServices
    appData.primaryStage = primaryStage

    logger.info("dorlavo UX Test ${version.appVersionString(true, true)} is starting.")

    // Any exception while reading or applying the saved setup falls back to
    // WindowSetupService.defaultSetup. The width and height of whichever setup results size the
    // scene below and are reported in the start-up analytics.
    val windowSetup =
        try {
          windowSetupService.readAndApply(primaryStage, true)
        } catch (e: Exception) {
          logger.error("Failed to load window setup. Using default!", e)
          WindowSetupService.defaultSetup
        }
    logger.traceLog("App WindowSetup: $windowSetup")

    // The literal title is immediately superseded by the binding to the translated string; once
    // bound, the title can no longer be set directly.
    primaryStage.apply {
      minWidth = 800.0
      minHeight = 600.0

      title = "dorlavo UX Test"
      titleProperty().bind(resource.getBinding("menu.basic.hyperlink.speedtest.dorlavo"))
      icons.add(Image(App::class.java.getResourceAsStream("/res/icon_neu.png")))
    }

    // A failure while building the UI or the scene shows the closing notice (which runs
    // handleExit), sends a crash report and returns, so the stage is never shown.
    val rootUI = Root(primaryStage)
    val root: Pane =
        try {
          rootUI.initAndBuild()
        } catch (e: Exception) {
          val message = "Failed to build root UI. Stopping application!"
          logger.fatal(message, e)
          handleExitWithDialog(primaryStage)

          analytics.sendCrashReport(e, true, message)
          return
        }

    val scene: Scene =
        try {
          // A transparent fill leaves any area not covered by the root unpainted.
          Scene(root, windowSetup.width, windowSetup.height).apply {
            fill = Color.TRANSPARENT
            // Library stylesheets are added before application ones, so for rules of equal
            // specificity the application sheets win.
            stylesheets.addAll(
                *Constants.CSS_RESOURCES.map { it.toExternalForm() }.toTypedArray(),
                *CSS.DEFAULT_RESOURCES.map { it.toExternalForm() }.toTypedArray())

            // Covers a theme that is already dark at this point; the contains check keeps the dark
            // sheet from being listed twice.
            if (Theming.theme.isDark) {
              if (!stylesheets.contains("/res/application_dark.css"))
                  stylesheets.add("/res/application_dark.css")
            }

            registerKeyCombinationHandler(
                DefaultKeyCombinations.alt_X___Close_Application,
                DefaultKeyCombinations.escape___Pop_Last_Dialog)

            // The supplier may be called from any thread. Platform preferences are read on the FX
            // thread, so when called from another thread it blocks until the JavaFx dispatcher has
            // evaluated the scheme.
            Theming.Theme.setIsSystemThemeDark {
              if (Platform.isFxApplicationThread()) {
                Platform.getPreferences().colorScheme == ColorScheme.DARK
              } else
                  runBlocking {
                    withContext(Dispatchers.JavaFx) {
                      Platform.getPreferences().colorScheme == ColorScheme.DARK
                    }
                  }
            }

            // An explicit DARK or LIGHT theme applies its sheet and cancels any OS colour-scheme
            // listener. SYSTEM installs a listener that follows the OS scheme. For example, after
            // switching from SYSTEM to DARK, a later OS change to light no longer removes the dark
            // sheet.
            themeSubscription =
                Theming.themeProperty.subscribeCompat { theme ->
                  when (theme) {
                    Theming.Theme.DARK -> applyDarkStylesheet(this, true)
                    Theming.Theme.LIGHT -> applyLightStylesheet(this, true)
                    Theming.Theme.SYSTEM -> {
                      // Cancelling first keeps a single OS listener even when SYSTEM is selected
                      // several times.
                      colorSchemeSubscription?.unsubscribe()
                      colorSchemeSubscription =
                          Platform.getPreferences().colorSchemeProperty().subscribeCompat {
                              colorScheme ->
                            when (colorScheme) {
                              // Called without unsubscribe, so the OS listener stays active while
                              // SYSTEM is selected; a null scheme is treated as light.
                              ColorScheme.DARK -> applyDarkStylesheet(this)
                              ColorScheme.LIGHT -> applyLightStylesheet(this)
                              null -> applyLightStylesheet(this)
                            }
                          }
                    }
                  }
                }
          }
        } catch (e: Exception) {
          val message = "Failed to build root scene. Stopping application!"
          logger.fatal(message, e)
          handleExitWithDialog(primaryStage)
          analytics.sendCrashReport(e, true, message)

          return
        }

    primaryStage.apply {
      this.scene = scene

      // Window close requests go through the closing notice, which consumes the event.
      setOnCloseRequest { handleExitWithDialog(primaryStage, it) }
      setOnShown {
        // On the first show only, this sends APP_READY, ends the start-up duration, starts the
        // lifetime duration and launches the background tasks.
        if (showingUpTheFirstTime) {
          AnalyticsService.APP_READY
              .addData {
                this["app_version"] = version.appVersion
                this["app_revision"] = version.appRevision
                this["app_language"] = resource.locale?.language ?: "unknown"
                this["app_size"] = "${windowSetup.width},${windowSetup.height}"
                this["app_position"] = "${windowSetup.posX},${windowSetup.posY}"
                this["app_maximised"] = windowSetup.isMaximized
                this["primary_screen_size"] =
                    Screen.getPrimary()?.bounds?.let { "${it.width},${it.height}" }
                this["show_menu"] = appData.isMenuVisible

                // Environment variables related to Java
                val javaHome = System.getenv("JAVA_HOME")
                if (!javaHome.isNullOrEmpty()) {
                  this["env_java_home"] = javaHome
                }
                // The lower-cased PATH is sent only when it contains one of the Java-related
                // markers. A PATH with a jdk folder is recorded; a PATH without any marker is left
                // out.
                val path = System.getenv("PATH")
                if (path != null) {
                  val lowerPath = path.lowercase()
                  if (lowerPath.contains("jre") ||
                      lowerPath.contains("jdk") ||
                      lowerPath.contains("java") ||
                      lowerPath.contains("liberica") ||
                      lowerPath.contains("zulu") ||
                      lowerPath.contains("adoptium") ||
                      lowerPath.contains("corretto") ||
                      lowerPath.contains("temurin") ||
                      lowerPath.contains("graal") ||
                      lowerPath.contains("semeru") ||
                      lowerPath.contains("dragonwell") ||
                      lowerPath.contains("sapmachine")) {
                    this["env_path"] = lowerPath
                  }
                }

                // The preference read runs inside runBlocking, holding the FX thread until it
                // returns. The value is null when the tray question was never answered.
                runBlocking {
                  this@addData["show_tray"] = performanceDB.getPreference("app.showTrayMenu")
                }
              }
              .send()

          // Sends the elapsed start time once and clears the handle so it cannot be sent a second
          // time.
          appReady.appStartDurationHandle?.duration()?.send()
          appReady.appStartDurationHandle = null
          // handleExit sends this lifetime handle and then clears it.
          appData.appLifetimeDurationHandle = AnalyticsService.DURATION_APP_OPEN

          handleStageShown(primaryStage) // Check for leftover results
          showingUpTheFirstTime = false
        }

        // Runs on every show, not only the first, so the root lays out again and takes keyboard
        // focus.
        root.requestLayout()
        root.requestFocus()
      }

      try {
        show()
      } catch (e: Exception) {
        val message = "Failed to show main stage. Stopping application!"
        logger.fatal(message, e)
        // A failure to show calls handleExit directly, without the closing notice.
        handleExit(primaryStage)

        analytics.sendCrashReport(e, true, message)
      }
    }
  }

  private fun handleStageShown(primaryStage: Stage) {
    // Leftover results are sent on a Default-dispatcher coroutine. Each kind has its own catch, so
    // a failed performance upload still lets the bufferbloat results be sent.
    CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
      try {
        performanceResults.checkForResultsAndSendThem()
      } catch (e: Throwable) {
        logger.error("Caught an exception while checking for leftover performance results: ${e.message}", e)
      }

      try {
        bufferBloatResults.checkForResultsAndSendThem()
      } catch (e: Throwable) {
        logger.error("Caught an exception while checking for leftover bufferbloat results: ${e.message}", e)
      }
    }

    // autoStart is nullable; only an explicit true starts a measurement, and it runs on the JavaFx
    // dispatcher.
    if (appSettings.autoStart == true) {
      CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
        performance.executeMeasurement(false)
      }
    }

    // Each remaining task launches its own delayed or asynchronous work, so this method returns
    // without waiting for them.
    triggerUpdateTask()

    triggerPowerShellCheck()

    triggerTrayInitialization(primaryStage)
  }

  private fun triggerUpdateTask() {
    logger.debugLog("Trigger update check.")
    CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
      // Waits 2.5 seconds before checking. If checkUpdate throws, updateCheckResult keeps its
      // previous value, and that value is what the following log line reports.
      delay(2.seconds + 500.milliseconds)

      try {
        appReady.updateCheckResult = updateService.checkUpdate()
      } catch (e: Exception) {
        logger.error("Caught an unexpected exception: ${e.message}", e)
      }
      logger.debugLog("Update check done. Is an update required? ${appReady.updateCheckResult.updateAvailable}")
    }
  }

  fun triggerPowerShellCheck() {
    // The listener runs on settings changes; each time systemInfo reports detailed data, it
    // schedules the PowerShell check.
    appSettingRegistration = appSettings.register {
      if (appSettings.systemInfo?.detailed == true) {
        onPowerShellCheck()
      }
    }
  }

  private fun onPowerShellCheck() {
    CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
      // Waits three seconds before reading the settings.
      delay(3.seconds)

      // Falls back to a fresh, non-detailed collection when the settings hold none. Only Windows
      // system info survives the cast, so on other systems the dialog is never shown.
      val systemInfo = appSettings.systemInfo ?: GetSystemInfo.collect(false)
      val windowsSystemInfo = systemInfo as? SystemInfoWindows
      val version = windowsSystemInfo?.osDetailedVersion?.toVersion()
      // The dialog is shown only while the policy is restricted and allowSignedPowerShellScripts
      // is still null, i.e. not answered yet. For a detailed version of 10.0.19045, the patch
      // component 19045 is what gets compared.
      if (windowsSystemInfo != null &&
          version != null &&
          version.patch >= 10240 && // So it is minimum Win10
          appData.powerShellRestricted &&
          appSettings.allowSignedPowerShellScripts == null) {
        logger.debugLog("PowerShell execution policy is restricted. Showing dialog.")
        // The event is built before the dialog and sent with the chosen value in whichever answer
        // branch runs.
        val analyticsEvent = AnalyticsService.APP_SETTINGS_ALLOW_POWERSHELL_SCRIPTS.addData("source", "dialog")

        MessageDialog.show(
            title = "powerShell.executionPolicy.restricted.title".translateWith(resource),
            message = "powerShell.executionPolicy.restricted.message".translateWith(resource),
            buttonTypes = listOf(MessageDialog.Result.ALLOW, MessageDialog.Result.DECLINE),
            configureCard = { config ->
              config.iconLabel.isVisible = false
              config.icon.iconCode = MaterialDesignP.POWERSHELL
              config.message.textAlignment = TextAlignment.CENTER
            }) { result ->
              when (result) {
                MessageDialog.Result.ALLOW -> {
                  // Both the in-memory settings and the settings service receive the answer; the
                  // non-null value keeps this dialog from appearing again.
                  appSettings.allowSignedPowerShellScripts = true
                  settingsService.allowSignedPowerShellScripts = true

                  // value true records that the user allowed signed scripts from this dialog.
                  analyticsEvent.addData("value", true).send()

                  try {
                    // After allowing, the extra initialization step is run on the already running
                    // persistent process; a failure is only logged.
                    get<PersistentCommandProcess.OnProcessInit>().onInit(PersistentCommandProcess.process)
                  } catch (e: Exception) {
                    logger.error("Failed to execution additional Persistent Command Process initialization!", e)
                  }
                }
                MessageDialog.Result.DECLINE -> {
                  appSettings.allowSignedPowerShellScripts = false
                  settingsService.allowSignedPowerShellScripts = false

                  // value false records the refusal, so declines and approvals share one event
                  // name.
                  analyticsEvent.addData("value", false).send()
                }
                else -> logger.warnLog { "Unexpected result from PowerShell execution policy dialog: $result" }
              }
            }
      } else logger.debugLog("PowerShell execution policy is not restricted.")
      // Removes the settings listener on both branches, whether or not the dialog was shown.
      appSettingRegistration?.let { appSettings.unregister(it) }
    }
  }

  private fun triggerTrayInitialization(primaryStage: Stage) {
    CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
      try {
        // Stops early when the system tray is unsupported. Otherwise it uses the stored choice and
        // asks the user only when none is stored.
        if (!TrayMenuHelper.isTraySupported())
            return@launch
        var showTrayMenu = performanceDB.getPreference<Boolean>("app.showTrayMenu")

        if (showTrayMenu == null) {
          // A cancelled question yields null, and nothing is stored, so the question is asked
          // again on the next start.
          showTrayMenu = showTrayQuestion()
          if (showTrayMenu != null) {
            performanceDB.setPreference("app.showTrayMenu", showTrayMenu)
          }
        }

        // Only true shows the tray icon; false and null leave it hidden.
        if (showTrayMenu == true) {
          TrayMenuHelper.showAWTTrayMenu(primaryStage)
        }
      } catch (e: Throwable) {
        val message = "Caught an exception while showing tray menu"
        logger.error("$message: ${e.message}", e)

        // Tray failures are reported but do not stop the application.
        analytics.sendCrashReport(e, name = message)
      }
    }
  }

  /**
   * Yields true, false or null for the yes, no and cancel buttons: each button sets the dialog
   * result before closing it. Unless overridden, the dialog is 450 wide at most and 250 high at
   * most.
   */
  private fun showTrayQuestion(overrideWidth: FXSize? = null, overrideHeight: FXSize? = null): Boolean? {
    return get<OverlayDialog>().show(
        width = overrideWidth ?: FXSize(pref = 450, max = 450),
        height = overrideHeight ?: FXSize(max = 250),
    ) {
      buildAcceptDialog(
          title = translate("dialog.trayMenuQuestion.title", resource),
          contentHandler = {
            updateText(resource, "dialog.trayMenuQuestion.message")
          },
          yesHandler = {
            updateText(resource, "dialog.button.yes")

            action {
              this@show.result = true
              this@show.close()
            }
          },
          noHandler = {
            updateText(resource, "dialog.button.no")

            action {
              this@show.result = false
              this@show.close()
            }
          },
          cancelHandler = {
            updateText(resource, "dialog.trayMenuQuestion.cancel")

            action {
              this@show.result = null
              this@show.close()
            }
          },
      )
    }
  }

  /**
   * Shows the closing notice and starts handleExit. While the notice is open, further close
   * requests are only consumed.
   */
  private fun handleExitWithDialog(stage: Stage, event: WindowEvent? = null) {
    if (OverlayDialog.isDialogWithIdOpen(APP_CLOSE_DIALOG_ID)) {
      event?.consume()
      return
    }
    // The first close request is consumed too: the window stays while the notice shows and
    // handleExit saves its setup; Platform.exit closes it.
    event?.consume()

    val dialog =
        try {
          // parametersOf(true) is passed to the Koin definition of OverlayDialog. If no instance
          // can be obtained, the exit continues without a notice.
          get<OverlayDialog> { parametersOf(true) }
        } catch (e: Throwable) {
          logger.error("Couldn't get an OverlayDialog instance! ${e.message}", e)
          null
        }

    if (dialog == null) {
      // Without a dialog, handleExit still runs through doAsynchronously, just as in the normal
      // path.
      doAsynchronously { handleExit(stage) }
      return
    }

    dialog.show<Any>(
        width = FXSize(pref = 400, max = 400),
        height = FXSize(pref = 170, max = 170),
        id = APP_CLOSE_DIALOG_ID) {
          // handleExit is started while the dialog content is being built, so shutdown proceeds
          // with the notice on screen.
          doAsynchronously { handleExit(stage) }

          createCardPane(
              fillWidth = true) { _, _ ->
                alignment = Pos.TOP_CENTER

                // Growing regions above and below the row centre the text and icon vertically
                // inside the card.
                region { vgrow = Priority.ALWAYS }

                hbox(20.0) {
                  alignment = Pos.CENTER

                  label {
                    styleClass.addAll("textHeader2")
                    if (Theming.theme.isDark)
                        styleClass.add("white")
                    alignment = Pos.CENTER
                    textAlignment = TextAlignment.CENTER
                    isWrapText = true
                    maxWidth = Double.MAX_VALUE

                    text = translate("dialog.appClosing", resource)
                  }

                  children.add(
                      DorlavoIcon(4).apply {
                        iconScaleX = 0.08
                        iconScaleY = 0.08
                      })
                }

                region { vgrow = Priority.ALWAYS }
              }
              .apply {
                // The light theme uses plain white and the light raster image; the dark theme uses
                // a gradient of the header colour lookups and the dark raster image.
                val backgroundColor =
                    if (!Theming.theme.isDark) Color.WHITE.toCSSColor()
                    else "linear-gradient(from 0% 0% to 0px 150px, -header-900, -header-800)"
                val backgroundImage =
                    if (!Theming.theme.isDark) "res/bit-raster2x20.png"
                    else "res/bit-raster2x20_dark.png"

                card.style =
                    "-fx-background-color: $backgroundColor; " +
                        "-fx-background-radius: ${defaultBackgroundRadius}px; " +
                        "-fx-background-image: url('$backgroundImage'); " +
                        "-fx-border-color: ${Theming.colorText.toCSSColor()}; " +
                        "-fx-border-radius: ${defaultBackgroundRadius}px; "
                // The clip follows the card's size through bindings. With rounded shapes, its arc
                // is 14 larger than defaultRoundedArcValue, so the corners are cut deeper.
                card.clip =
                    card.let {
                      Rectangle().apply {
                        widthProperty().bind(it.widthProperty())
                        heightProperty().bind(it.heightProperty())
                        val arc = defaultRoundedArcValue + (if (defaultShapeIsRoundedRectangle) 14 else 0)
                        arcWidth = arc
                        arcHeight = arc
                      }
                    }
              }
              .card
        }
  }

  /**
   * Tears the application down step by step, each step guarded so one failure does not block the
   * rest. It sets the closing flag, aborts measurements, cancels subscriptions, closes other
   * dialogs, saves state while the stage still shows, releases resources and the tray, and sends
   * final analytics. It then stops executors, clients, the server list, the persistent process and
   * Koin before Platform.exit.
   */
  private fun handleExit(stage: Stage) {
    logger.info("dorlavo UX Test is closing")
    logger.traceLog("Setting `isClosingApp` flag to `true`")
    // Set before anything is aborted or closed, so code that reads this flag during those steps
    // already sees the shutdown.
    appData.isClosingApp = true

    if (performance.isRunning) {
      logger.traceLog("Stop running performance measurement.")
      try {
        performance.abort()
      } catch (e: Throwable) {
        logger.error("Failed to abort performance measurement.", e)
      }
    }
    if (bufferBloat.isRunning) {
      logger.traceLog("Stop running bufferbloat measurement.")
      try {
        bufferBloat.abort()
      } catch (e: Throwable) {
        logger.error("Failed to abort bufferbloat measurement.", e)
      }
    }

    updateSubscription?.unsubscribe()

    colorSchemeSubscription?.unsubscribe()
    themeSubscription?.unsubscribe()

    // execOnFx routes the close to the FX thread, since handleExit is started through
    // doAsynchronously; the closing notice is exempt.
    if (OverlayDialog.areDialogOpen) {
      logger.traceLog("Closing all open dialogs.")
      execOnFx { OverlayDialog.closeAllDialogs(exceptionIds = arrayOf(APP_CLOSE_DIALOG_ID)) }
    }

    // Geometry is only saved while the stage still shows. Because the close request was consumed,
    // it normally still does here.
    if (stage.isShowing) {
      logger.traceLog("Saving current window setup.")
      try {
        windowSetupService.save(stage)

        logger.traceLog("Saving Filter Parameters.")
        // These saves report failure by returning false, which is only logged. An exception from
        // any of the three saves jumps to the single catch and skips the saves after it.
        if (!settingsService.saveFilterParameters()) {
          logger.warnLog("Saving Filter Parameters failed!")
        }

        logger.traceLog("Saving current menu visibility.")
        if (!settingsService.saveMenuVisibility()) {
          logger.warnLog("Saving current menu visibility failed")
        }
      } catch (e: Throwable) {
        logger.error("Failed to save current window setup and other parameters.", e)
      }
    }

    try {
      // Disposed only after the translated dialog texts are in place; the closing analytics below
      // still read its locale.
      resource.dispose()
    } catch (e: Throwable) {
      logger.error("Failed dispose Resource service.", e)
    }

    try {
      TrayMenuHelper.hideAWTTrayMenu()
    } catch (e: Throwable) {
      logger.error("Failed to hide tray menu.", e)
    }

    logger.info("Application Main window is hiding. The application will exit now.")

    try {
      AnalyticsService.APP_CLOSE
          .addData {
            this["app_language"] = resource.locale?.language ?: "unknown"
            this["app_size"] = "${stage.width},${stage.height}"
            this["app_position"] = "${stage.x},${stage.y}"
            this["app_maximised"] = stage.isMaximized
            this["show_menu"] = appData.isMenuVisible
            // runBlocking waits for the preference read on the current thread.
            this["show_tray"] = runBlocking { performanceDB.getPreference("app.showTrayMenu") }
          }
          .send()
      // The lifetime duration started in onShown is sent once and then cleared.
      appData.appLifetimeDurationHandle?.duration()?.send()
      appData.appLifetimeDurationHandle = null
    } catch (e: Throwable) {
      logger.error("Failed to send final analytics events.", e)
    }

    try {
      // Disposed after the final events have been sent.
      get<AnalyticsService>().dispose()
    } catch (e: Throwable) {
      logger.error("Failed to dispose Analytics service.", e)
    }

    logger.traceLog("Shutdown all executors.")
    try {
      ExecutorHelper.shutdown()
    } catch (e: Throwable) {
      logger.error("Failed to shutdown Executor helper.", e)
    }

    // Each client in the trust mapping is shut down under its own domain.
    for ((domain, client) in CustomTrust.getClientMapping()) {
      client.shutdownClient(domain)
    }

    get<ServerListService>().dispose()

    // Both closes run as daemon tasks with a two-second timeout.
    doAsyncInDaemonWithTimeout(daemonName = "persistent-command-process-close", timeout = 2.seconds) {
      PersistentCommandProcess.closeProcess(PersistentCommandProcess.process)
    }

    // Koin is stopped after every get call above, since those calls resolve from it.
    doAsyncInDaemonWithTimeout(daemonName = "stopping-koin", timeout = 2.seconds) { stopKoin() }

    // Waits 250 ms before Platform.exit, giving the daemon tasks time to start; any exception from
    // the wait is ignored.
    try {
      runBlocking {
        delay(250.milliseconds)
      }
    } catch (_: Throwable) { }

    Platform.exit()
  }

  /**
   * With unsubscribe, which is used for an explicit theme, the OS colour-scheme listener is
   * cancelled. The contains check keeps the dark sheet from being added twice.
   */
  private fun applyDarkStylesheet(scene: Scene, unsubscribe: Boolean = false) {
    if (unsubscribe)
        colorSchemeSubscription?.unsubscribe()

    if (!scene.stylesheets.contains("/res/application_dark.css"))
        scene.stylesheets.add("/res/application_dark.css")
  }

  private fun applyLightStylesheet(scene: Scene, unsubscribe: Boolean = false) {
    if (unsubscribe)
        colorSchemeSubscription?.unsubscribe()

    // removeAll drops every copy of the dark sheet, leaving only the base sheets.
    scene.stylesheets.removeAll("/res/application_dark.css")
  }
}
