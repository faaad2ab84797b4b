/*
 * Drives the last page of the update wizard. It fills in translated labels and chooses which of
 * the install button, open-directory button and download link are visible, based on whether the
 * page state is done, failed or unknown. It also launches the downloaded installer, or the
 * download folder, through a platform shell command. init starts listening for locale changes and
 * for a Wizard arriving through diHolder, while dispose removes those listeners again; model must
 * be set before the actions or state-specific texts do anything.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.fireProcess
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.UpdateService
import ch.dorlavo.uxtest.utils.gotoUrl
import java.nio.file.Path
import java.util.Locale
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UpdateWizardDoneController(private val ui: UpdateWizardDone) : KoinComponent, Disposable {

  private val logger: Logger by lazy { createLogger(this) }
  private val appReady: AppReady by inject()
  private val resource: Resource by inject()
  /**
   * Kept as a field so dispose can remove the same listener instance that init added; the new
   * locale it receives is ignored by updateLanguage.
   */
  private val languageListener: ChangeListener<Locale> = ChangeListener { _, _, newValue -> updateLanguage(newValue) }

  val diHolder: ObjectProperty<InjectionFacade?> = SimpleObjectProperty(this, "di", null)

  private var diSub: Subscription? = null
  private var currentPageSub: Subscription? = null

  /**
   * Aborts without closing when model is null or the update check gave no filename. Otherwise it
   * sends the install analytics event, builds the path of the downloaded file inside the model's
   * target directory, launches it and then closes the window.
   */
  fun closeAndTriggerInstaller() {
    if (model == null) {
      logger.warn("Invalid model, aborting.")
      return
    }

    // takeIf turns both a null and an empty filename into null, so either case aborts here.
    val filename = appReady.updateCheckResult.updateInfo?.filename.takeIf { !it.isNullOrEmpty() }
    if (filename == null) {
      logger.warn("Invalid update information, aborting.")
      return
    }

    AnalyticsService.APP_UPDATE_INSTALL.send()

    val targetDirectory = model?.targetDirectory
    val downloadedFile = targetDirectory?.resolve(appReady.updateCheckResult.updateInfo!!.filename)
    val command = downloadedFile?.let { createOpenCommand(it) }
    if (command != null) {
      fireProcess(command) {
        model?.targetDirectory?.toFile()
      }
      // The window closes only when a command was built; on an unsupported platform it stays open
      // and the failure is just logged.
      close()
    } else {
      logger.info("Couldn't create the command for the current platform (${SystemDetection.getSystemName()}), aborting.")
    }
  }

  /**
   * Hands the target directory itself, rather than the installer file, to the same platform opener
   * used for the installer.
   */
  fun closeAndOpenDirectory() {
    if (model == null) {
      logger.warn("Invalid model, aborting.")
      return
    }

    val targetDirectory = model?.targetDirectory
    val command = targetDirectory?.let { createOpenCommand(it) }
    if (command != null) {
      fireProcess(command) {
        model?.targetDirectory?.toFile()
      }
      close()
    } else {
      logger.info("Couldn't create the command for the current platform (${SystemDetection.getSystemName()}), aborting.")
    }
  }

  fun openWebsite() {
    resource.getSafeString("website.download.url").gotoUrl()
  }

  fun init() {
    // Drops any earlier subscription so that calling init again does not stack handlers.
    diSub?.unsubscribe()
    diSub = diHolder.subscribeCompat {
      // Null facades are ignored and the subscription stays active until a non-null one arrives.
      if (it == null) {
        return@subscribeCompat
      }
      // Texts are refreshed once the wizard reaches DONE, FAILED or UNKNOWN, after which the page
      // subscription cancels itself.
      it.get(Wizard::class)?.let { wizard ->
        currentPageSub = wizard.currentPageProperty.subscribeCompat { page ->
          if (page == UpdateWizardPages.DONE || page == UpdateWizardPages.FAILED || page == UpdateWizardPages.UNKNOWN) {
            updateLanguage()
            currentPageSub?.unsubscribe()
          }
        }
      }
      // After handling the first non-null facade, listening to diHolder stops, even when that
      // facade held no Wizard.
      diSub?.unsubscribe()
    }

    resource.localeProperty().addListener(languageListener)
    updateLanguage()
  }

  override fun dispose() {
    diSub?.unsubscribe()
    currentPageSub?.unsubscribe()
    resource.localeProperty().removeListener(languageListener)
  }

  /**
   * Button and link labels are set on every call. Titles, result text and visibility need a model:
   * all three controls are hidden first, then DONE shows both buttons, while FAILED and UNKNOWN
   * show only the link.
   */
  fun updateLanguage(locale: Locale? = null) {
    val resourcePrefix = "update.wizard.done"
    translateWith("$resourcePrefix.success.install", resource) applyTo ui.closeAndTriggerInstaller.textProperty()
    translateWith("$resourcePrefix.success.close", resource) applyTo ui.closeAndOpenDirectory.textProperty()
    translateWith("website.download.url", resource) applyTo ui.hyperLink.textProperty()

    if (model == null) {
      return
    }

    ui.closeAndTriggerInstaller.isVisible = false
    ui.closeAndOpenDirectory.isVisible = false
    ui.hyperLink.isVisible = false

    when (ui.state) {
      UpdateWizardPages.DONE -> {
        // Sent on every call in the DONE state, so each locale change while this page is shown
        // sends it again.
        AnalyticsService.APP_UPDATE_DOWNLOAD.send()

        translateWith("$resourcePrefix.title.success", resource) applyTo ui.title.textProperty()
        translateWith("$resourcePrefix.subtitle.success", resource) applyTo ui.subtitle.textProperty()
        translateWith("$resourcePrefix.success", resource) applyTo ui.result.textProperty()
        ui.closeAndTriggerInstaller.isVisible = true
        ui.closeAndOpenDirectory.isVisible = true
      }

      UpdateWizardPages.FAILED -> {
        translateWith("$resourcePrefix.title.fail", resource) applyTo ui.title.textProperty()
        translateWith("$resourcePrefix.subtitle.fail", resource) applyTo ui.subtitle.textProperty()
        ui.hyperLink.isVisible = true

        // A null verification result gives the download-failure text and FAILED gives the
        // checksum-failure text. Any other value leaves the result text as it was.
        when (model!!.sha256Matches) {
          null -> {
            ui.result.text = "${resource.getSafeString("$resourcePrefix.fail.dl")} ${resource.getSafeString("$resourcePrefix.again")}"
          }
          UpdateService.VerificationResult.FAILED -> {
            ui.result.text = "${resource.getSafeString("$resourcePrefix.fail")} ${resource.getSafeString("$resourcePrefix.again")}"
          }
          else -> {
            // DO NOTHING
          }
        }
      }

      UpdateWizardPages.UNKNOWN -> {
        translateWith("$resourcePrefix.title.fail", resource) applyTo ui.title.textProperty()
        translateWith("$resourcePrefix.subtitle.fail", resource) applyTo ui.subtitle.textProperty()
        ui.result.text = "${resource.getSafeString("$resourcePrefix.unknown")} ${resource.getSafeString("$resourcePrefix.again")}"
        ui.hyperLink.isVisible = true
      }

      else -> {
        // DO NOTHING
      }
    }
  }

  private fun close() {
    // Runs on the JavaFX thread, and any exception goes to the logger through the handler; the
    // close event is fired from the result node after a 250 ms pause.
    CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
      // Short pause before the window is closed
      delay(250.milliseconds)
      fireWindowCloseEvent(ui.result)
    }
  }

  private fun createOpenCommand(directory: Path): Array<String>? {
    val path = directory.toAbsolutePath().toString()
    return when {
      // The empty argument fills the window-title slot of start, so a quoted path is not taken as
      // the title.
      SystemDetection.isWindows() -> arrayOf("cmd", "/C", "start", "", path)
      // Mac and Unix openers are wrapped in nohup; any other system yields null, which callers log
      // without closing.
      SystemDetection.isMac() -> arrayOf("nohup", "open", path)
      SystemDetection.isUnix() -> arrayOf("nohup", "xdg-open", path)
      else -> null
    }
  }

  /**
   * Null until set from outside; both action methods and the state-specific part of updateLanguage
   * return early while it is null.
   */
  var model: UpdateModel? = null
}
