package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.fireProcess
import ch.dorlavo.performanceapplet.fx.util.Version
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.UpdateService
import ch.dorlavo.uxtest.utils.SpeedFormatter
import java.io.File
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UpdateDialogController(ui: UpdateDialog) : UIController<UpdateDialog>(ui), KoinComponent {

    private val logger by lazy { createLogger(this) }
    private val appReady: AppReady by inject()
    private val resource: Resource by inject()
    private val service: UpdateService by inject()

    private var targetFile: File? = null

    /**
     * Kept in a field so that dispose() removes the same listener instance that init() added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    internal fun download() {
        // Choose the target file
        val targetFile = chooseTargetFile() ?: run {
            logger.info("No File to download the update was specified, aborting.")
            return
        }

        logger.info("Download update to: $targetFile")

        showContent(ui.contentProgress)
        // Stored only after the user picked a file; install() and createInstallCommand() do
        // nothing until then.
        this.targetFile = targetFile

        AnalyticsService.APP_UPDATE_DOWNLOAD.send()

        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            // Buttons stay disabled while the download runs, so it can't be started twice or
            // closed midway.
            disableButtons(true)

            ui.labelSep.text = " / "

            // Any exception from the download counts as a failed download, so the buttons below
            // are always re-enabled.
            val result = try {
                // Non-null here, because the field was assigned before the coroutine was launched.
                service.downloadUpdateOld(this@UpdateDialogController.targetFile!!.toPath(),
                    { ui.labelTotal.text = SpeedFormatter.formatBytes(it, 2, true) },
                    { ui.labelBytes.text = SpeedFormatter.formatBytes(it, 2, true) },
                    { ui.progressBar.progress = it })
            } catch (e: Exception) {
                logger.error("Something went wrong during the download of the update package: ${e.message}", e)
                false
            }

            disableButtons(false)

            showContent(ui.contentInstall)
            ui.labelDownloadResult.updateText(resource, "dialog.update.download.${if (result) "success" else "fail"}")
            ui.labelInstall.isVisible = result

            if (result) {
                ui.downloadButton.isVisible = false
                // A successful download sets the dialog result to true; close() sets it to false.
                ui.dialog.result = true
            } else {
                // On failure the download button stays visible for another try, but install is
                // blocked.
                ui.installButton.isDisable = true
            }
        }
    }

    internal fun install() {
        // Install needs a chosen download target; without one this call is a no-op.
        targetFile ?: return

        // Create the install command for the current architecture & host system
        val openCommand = createInstallCommand()
        if (openCommand == null) {
            logger.info("Couldn't create the command for the current platform (${SystemDetection.getSystemName()}), aborting.")
            return
        }

        // The process runs with the download's folder as its working directory.
        fireProcess(openCommand, { targetFile!!.parentFile })

        AnalyticsService.APP_UPDATE_INSTALL.send()

        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            // A short pause after firing the installer process, then the window is closed.
            delay(250)
            ui.cardPane.title.fireWindowCloseEvent()
        }
    }

    internal fun close() {
        ui.dialog.result = false
        ui.dialog.close()
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    private fun updateLanguage() {
        ui.cardPane.title.updateText(resource, "dialog.version.title")
        ui.labelNotice.updateText(resource, "dialog.version.msg1")
        ui.labelVOld.updateText(resource, "dialog.version.old", args = arrayOf(Version.getVersionString(), Version.getRevisionString()))
        val mf = appReady.updateCheckResult.oldManifest
        // With no manifest, the new-version label is hidden instead of filled.
        if (mf != null) ui.labelVNew.updateText(resource, "dialog.version.new", args = arrayOf(mf.version, mf.revision)) else ui.labelVNew.isVisible = false
        if (mf != null && mf.updateMessage != null) {
            ui.labelMsgTitle.updateText(resource, "dialog.version.msg3")
            ui.labelMsg.text = mf.updateMessage
        } else {
            ui.labelMsgTitle.isVisible = false
            ui.scrollMessage.isVisible = false
        }
        ui.labelNotice2.updateText(resource, "dialog.version.msg2")

        ui.labelInProgress.updateText(resource, "dialog.update.download.inProgress")
        ui.labelTransferred.updateText(resource, "dialog.update.download.transferred")
        ui.labelDownloadResult.updateText(resource, "dialog.update.download.success")
        ui.labelInstall.updateText(resource, "dialog.update.download.install")

        ui.downloadButton.updateText(resource, "dialog.button.download")
        ui.installButton.updateText(resource, "dialog.button.update")
        ui.closeButton.updateText(resource, "dialog.button.close")
    }

    /**
     * Opens a dialog that let the user choose to which location the file
     * with update package will be downloaded.
     *
     * @return the [File] to download the update package to or `null` if
     *         the user didn't specify one
     */
    private fun chooseTargetFile(): File? {
        val fc = FileChooser()

        // Add the default directory of the current user
        fc.initialDirectory = File(System.getProperty("user.home"))
        fc.initialFileName = if (SystemDetection.isUnix())
            // Leading slashes are removed so the default name stays relative to the home
            // directory.
            resource.getSafeString("download.file.tar.gz").trimStart('/')
        else
            resource.getSafeString("download.file")

        // Add extension filter for the target file
        val filter: FileChooser.ExtensionFilter? = when {
            SystemDetection.isWindows() -> FileChooser.ExtensionFilter("Executable (*.exe)", "*.exe")
            SystemDetection.isMac() -> FileChooser.ExtensionFilter("Disk Image (*.dmg)", "*.dmg")
            SystemDetection.isUnix() -> FileChooser.ExtensionFilter("Tar GZ (*.tar.gz)", "*.tar.gz")
            else -> null
        }
        // On systems that are none of these three, the dialog shows no extension filter.
        if (filter != null) fc.extensionFilters.add(filter)

        // Show the save file dialog and return the result file
        return fc.showSaveDialog(ui.cardPane.title.scene.window)
    }

    /**
     * This method shows a specific part of the update dialog and hides the other parts.
     *
     * @param box the content to be shown
     */
    private fun showContent(box: VBox) {
        arrayOf(ui.contentUpdate, ui.contentProgress, ui.contentInstall).also {
            // A box that isn't one of the three panels is ignored, and the current panel stays
            // shown.
            if (box !in it)
                return
            it.forEach {
                it.isVisible = false
                // Opacity is reset together with visibility, so only the chosen panel is drawn.
                it.opacity = 0.0
            }
            box.isVisible = true
            box.opacity = 1.0
        }
    }

    /**
     * This method is called to disable / enable the buttons on the
     * dialog. This is done to disable the buttons while the process is running
     * and enabling them again after the process is done.
     *
     * @param disable `true` for disable, `false` for switch
     * them again on
     */
    private fun disableButtons(disable: Boolean) {
        arrayOf(ui.downloadButton, ui.installButton, ui.closeButton).forEach {
            it.isDisable = disable
        }
    }

    /**
     * The command to launch the update installer depends on the underlying operating system
     * (and architecture). This method creates the command that should be run to execute
     * the update process.
     *
     * @return a command in the form of an [String] array or `null` if there is
     *         no command for the current platform
     */
    private fun createInstallCommand(): Array<String>? {
        // Return if no target file is specified. There is no sense installing
        // the update if there is no downloaded file.
        val targetFile = targetFile ?: return null

        val path = targetFile.absolutePath

        return when {
            // The empty string is the window title argument of start; without it, a quoted path
            // would be taken as the title. /C makes cmd exit once start has launched the
            // installer.
            SystemDetection.isWindows() -> arrayOf("cmd", "/C", "start", "", path)
            // nohup makes the installer ignore SIGHUP, so it keeps running after this window
            // closes 250 ms later.
            SystemDetection.isMac() -> arrayOf("nohup", "open", path)
            SystemDetection.isUnix() -> arrayOf("nohup", "xdg-open", path)
            else -> null
        }
    }
}
