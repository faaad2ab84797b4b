/*
 * Holds the chosen export directory and derives the page's readiness from it. init subscribes to
 * the path so that each change updates the text field and the model, binds ready, and starts
 * following locale changes. dispose removes both the subscription and the listener.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.stage.DirectoryChooser

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExportResultsDirectoryController(
    private val ui: ExportResultsDirectory
) : KoinComponent, Disposable {

    private val resource: Resource by inject()

    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)
    /**
     * Null until the user confirms a directory in the chooser.
     */
    val path = SimpleObjectProperty<Path>(null)
    private var pathSub: Subscription? = null

    var model = ExportResultsModel()

    fun selectDirectory() {
        val chooser = DirectoryChooser()
        chooser.initialDirectory = File(System.getProperty("user.home"))
        val dir = chooser.showDialog(ui.choose.scene.window)
        // A cancelled dialog returns null and keeps the previous path.
        if (dir != null) path.value = dir.toPath()
    }

    fun init() {
        pathSub = subscribeCompat(path) { _, p ->
            ui.directory.text = p?.toString() ?: ""
            // copy keeps the model's other fields and replaces only targetDirectory.
            model = model.copy(targetDirectory = p)
        }

        // True only for a non-null path that names an existing directory; the filesystem is
        // checked only when path changes.
        ready.bind(path.isNotNull.and(Bindings.createBooleanBinding(
            { path.value != null && Files.isDirectory(path.value) },
            path
        )))

        // Keeps the labels in the current language after a locale switch.
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        pathSub?.unsubscribe()
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * All four keys share this prefix, for example wizard.results.export.dir.title for the page
     * title.
     */
    fun updateLanguage() {
        val prefix = "wizard.results.export.dir"
        "$prefix.title".translateWith(resource).applyTo(ui.title.textProperty())
        "$prefix.subtitle".translateWith(resource).applyTo(ui.subtitle.textProperty())
        "$prefix.hint".translateWith(resource).applyTo(ui.directory.promptTextProperty())
        "$prefix.select".translateWith(resource).applyTo(ui.choose.textProperty())
    }

}
