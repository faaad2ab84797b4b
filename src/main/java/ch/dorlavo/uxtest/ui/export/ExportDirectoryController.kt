/*
 * Holds the export directory page's state and wires it to the page's views. The path property is
 * the single record of the chosen directory. Once init is called, a change to it updates the text
 * field and the export model, and readiness is bound to whether it names an existing directory.
 * Init also subscribes to locale changes so the labels are translated again. Init must be called
 * once, after the views exist, and dispose removes the locale subscription.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.res.translate

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.stage.DirectoryChooser

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class ExportDirectoryController(private val ui: ExportDirectory) : KoinComponent, Disposable {

    private val resource: Resource by inject()

    /**
     * Stays false until init binds it, after which it follows the path.
     */
    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)
    /**
     * Null until the user picks a directory.
     */
    val path = SimpleObjectProperty<Path>(null)

    /**
     * Replaced on each setInput and on each path change.
     */
    var model: ExportModel = ExportModel()

    /**
     * Kept in a field so that dispose can remove the very same listener instance.
     */
    private val languageListener: ChangeListener<Locale> = ChangeListener { _, _, _ ->
        updateLanguage()
    }

    fun init() {
        // Picking /home/u/out, for example, shows "/home/u/out" in the field and puts that path
        // into model.exportPath. A null path empties the field.
        path.addListener { _, _, newPath ->
            ui.directory.text = newPath?.toString() ?: ""
            model = model.copy(exportPath = newPath)
        }

        // ready only once an existing directory has been chosen
        ready.bind(path.isNotNull.and(Bindings.createBooleanBinding(Callable { path.get()?.let { Files.isDirectory(it) } ?: false }, path)))

        // Labels are translated again each time the resource locale changes.
        resource.localeProperty().addListener(languageListener)

        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * Called from init, on each locale change, and from the page's updateText.
     */
    fun updateLanguage() {
        ui.title.text = "wizard.export.directory.title".translate(resource)
        ui.subtitle.text = "wizard.export.directory.subtitle".translate(resource)

        ui.directory.promptText = "wizard.export.directory.prompt".translate(resource)
        ui.choose.text = "wizard.export.directory.choose".translate(resource)
    }

    fun selectDirectory() {
        val chooser = DirectoryChooser()
        // The dialog opens in the user's home directory.
        chooser.initialDirectory = File(System.getProperty("user.home"))

        // Blocks until the dialog closes and returns null on cancel. The choose button must
        // already be shown in a window, since that window becomes the dialog's owner.
        val file = chooser.showDialog(ui.choose.scene.window)

        // On cancel the previous path and ready state stay as they were.
        if (file != null) {
            path.value = file.toPath()
        }
    }
}
