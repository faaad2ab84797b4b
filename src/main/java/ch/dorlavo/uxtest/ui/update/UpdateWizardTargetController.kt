/*
 * Drives the target-folder page of the update wizard. The folder the user picks is stored in a
 * path property, mirrored into the text field and the model, and sets the ready flag only when it
 * names an existing directory. model must be assigned before a path is chosen, because the path
 * listener copies it. init adds a one-shot hook on the wizard's current page. The first time the
 * target page shows, that hook runs the Linux AppImage check on the JavaFX thread and then reveals
 * the selection box. Texts are refreshed on each locale change until dispose removes every
 * subscription and the listener.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.services.UpdateService
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.stage.DirectoryChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class UpdateWizardTargetController(private val ui: UpdateWizardTarget) : KoinComponent, Disposable {
    private val logger by lazy { createLogger() }
    private val appSettings: AppSettings by inject()
    private val appReady: AppReady by inject()
    private val resource: Resource by inject()

    private val languageListener = ChangeListener<Locale> { _, _, newValue ->
        updateLanguage(newValue)
    }

    private val update: UpdateService by inject()

    val ready: BooleanProperty = SimpleBooleanProperty(false)

    /**
     * init watches this holder and reacts to the first non-null facade only.
     */
    val diHolder: ObjectProperty<InjectionFacade?> = SimpleObjectProperty(this, "di", null)
    private val path = SimpleObjectProperty<Path>(null)

    private var diSub: Subscription? = null
    private var currentPageSub: Subscription? = null
    private var pathSub: Subscription? = null

    lateinit var model: UpdateModel

    fun selectTarget() {
        // The dialog starts in the AppImage's folder only when the cached update info marks a
        // Linux AppImage and APPIMAGE is set with a parent. If any of these is missing, it falls
        // back to the user's home directory.
        val dir = appReady.updateCheckResult.updateInfo.takeIf { it?.isLinuxAppImage == true }
            ?.let { System.getenv("APPIMAGE")?.let { appImage -> Paths.get(appImage).parent?.toFile() } }
            ?: File(System.getProperty("user.home"))

        DirectoryChooser()
            .apply { initialDirectory = dir }
            .showDialog(ui.choose.scene.window)
            ?.let {
                // Cancelling the dialog yields null, so the previous path is kept.
                path.value = it.toPath()
            }
    }

    fun init() {
        // Drops a subscription left by an earlier init call before making a new one.
        diSub?.unsubscribe()
        diSub = diHolder.subscribeCompat { v ->
            if (v == null) return@subscribeCompat
            v.get(Wizard::class)?.let {
                // init runs twice (page built, then handed the facade): one hook
                currentPageSub?.unsubscribe()
                currentPageSub = it.currentPageProperty.subscribeCompat { page ->
                    if (page === UpdateWizardPages.TARGET) {
                        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                            checkSystemSpecificRequirements()
                            ui.selectionBox.isVisible = true
                        }
                        // Unsubscribes from inside its own callback, so the check and the reveal
                        // run at most once per hook.
                        currentPageSub?.unsubscribe()
                    }
                }
            }
            // Unsubscribes after the first non-null facade, even when that facade holds no Wizard.
            diSub?.unsubscribe()
        }

        pathSub = path.subscribeCompat { _, newValue ->
            ui.directory.text = newValue?.toString() ?: ""
            // A cleared path passes null into the copy.
            model = model.copy(newValue)
        }
        // The directory test is re-evaluated only when path changes, so a folder deleted after
        // selection still reads as ready.
        ready.bind(path.isNotNull.and(Bindings.createBooleanBinding({ path.get()?.let { Files.isDirectory(it) } ?: false }, path)))

        resource.localeProperty().addListener(languageListener)
        // Fills all texts once at start; after that, the listener refreshes them.
        updateLanguage()
    }

    override fun dispose() {
        pathSub?.unsubscribe()
        diSub?.unsubscribe()
        currentPageSub?.unsubscribe()
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * The locale argument is unused; every key is translated through resource.
     */
    fun updateLanguage(locale: Locale? = null) {
        val prefix = "update.wizard.target"
        "$prefix.title".translateWith(resource).applyTo(ui.title.textProperty())
        "$prefix.subtitle".translateWith(resource).applyTo(ui.subtitle.textProperty())
        "$prefix.waitingInfo".translateWith(resource).applyTo(ui.waitingInfoLabel.textProperty())

        val systemInfo = appSettings.systemInfo ?: GetSystemInfo.collect(false)
        // Picks the message key suffix. For example, Linux started with APPIMAGE set gives
        // "update.wizard.target.msg.linux.appImage", while a null or unrecognised system info
        // gives "generic".
        val postfix = when (systemInfo) {
            is SystemInfoWindows -> "windows"
            is SystemInfoMac -> "macos"
            is SystemInfoLinux -> "linux" + if ("APPIMAGE" in System.getenv()) ".appImage" else ""
            else -> "generic"
        }

        "$prefix.msg.$postfix".translateWith(resource).applyTo(ui.infoLabel.textProperty())
        "$prefix.hint".translateWith(resource).applyTo(ui.directory.promptTextProperty())
        "$prefix.select".translateWith(resource).applyTo(ui.choose.textProperty())
        "$prefix.linux.appImage".translateWith(resource).applyTo(ui.appImageLabel.textProperty())
        val buttonPrefix = "dialog.button"
        "$buttonPrefix.yes".translateWith(resource).applyTo(ui.appImageToggleYes.textProperty())
        "$buttonPrefix.no".translateWith(resource).applyTo(ui.appImageToggleNo.textProperty())
    }

    private suspend fun checkSystemSpecificRequirements() {
        // Uses the same fallback as updateLanguage: cached settings first, otherwise a fresh
        // collection.
        val systemInfo = appSettings.systemInfo ?: GetSystemInfo.collect(false)
        // if systemInfo cannot be collected, perform no further checks and assume the best ;)
        if (systemInfo == null) {
            logger.debugLog("Could not get system info. No further checks will be performed.")
        } else {
            // if the app is not running as an AppImage, ask user whether installation is a linux appimage
            if (systemInfo is SystemInfoLinux && "APPIMAGE" !in System.getenv()) {
                // check for an update to learn whether the current build is an appimage
                val updateCheckResult = update.checkUpdate(forceAppImage = true)
                // if there is an update available and it is an appimage, output the checkbox
                if (updateCheckResult.updateAvailable &&
                    updateCheckResult.updateInfo?.isLinuxAppImage == true
                ) {
                    // Shown only when the forced check reports an available AppImage update;
                    // otherwise the box keeps its current visibility.
                    ui.appImageBox.isVisible = true
                }
            }
        }
    }
}
