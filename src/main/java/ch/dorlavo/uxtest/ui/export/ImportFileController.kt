/*
 * Runs the file-selection page of an import wizard. The user picks a .uxe file, and its path is
 * copied into a text field and into an immutable ImportModel. The ready flag is true only while
 * that path names an existing regular file. When the user advances, onNext validates the file and
 * reads its metadata through the injected service, records which check failed, and sets next to
 * the page to show. The path listener, ready binding and locale listener only exist after init
 * runs, and dispose removes the locale listener.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.ImportExportService
import ch.dorlavo.uxtest.services.InvalidDatabase
import ch.dorlavo.uxtest.services.InvalidFile
import ch.dorlavo.uxtest.services.InvalidMetadata
import ch.dorlavo.uxtest.services.MissingDatabase
import ch.dorlavo.uxtest.services.MissingMetadata
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.stage.FileChooser
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ImportFileController(private val ui: ImportFile) : KoinComponent, Disposable {

    private val resource: Resource by inject()
    private val service: ImportExportService by inject()

    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)
    /**
     * Holds the page the wizard should show after this one; updateLanguage and onNext reset it to
     * METADATA, and triggerExport points it at the export wizard instead.
     */
    val next = SimpleObjectProperty<WizardPages>(ImportWizardPages.METADATA)
    val path = SimpleObjectProperty<Path>(null)

    /**
     * Never mutated; every change assigns a new copy, so readers always see a complete snapshot.
     */
    var model = ImportModel()
    /**
     * Kept as a field so dispose can remove the same listener instance that init registered.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    fun init() {

        path.addListener { _, _, newPath ->
            ui.importFile.text = newPath?.toString().orEmpty()
            // Keeps importSource in step with path, so onNext always validates the most recent
            // choice.
            model = model.copy(importSource = newPath)
        }

        // The custom binding re-evaluates whenever path changes; for example, a directory path is
        // non-null but gives false.
        ready.bind(
            path.isNotNull.and(
                Bindings.createBooleanBinding(
                    { path.value?.let { Files.isRegularFile(it) } ?: false }, path
                )
            )
        )

        resource.localeProperty().addListener(languageListener)
        // Called once here so the labels have text before any locale change happens.
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    fun updateLanguage() {
        // A locale change undoes an earlier triggerExport redirect.
        next.value = ImportWizardPages.METADATA
        ui.title.text = "wizard.import.file.title".translate(resource)
        ui.subtitle.text = "wizard.import.file.subtitle".translate(resource)
        ui.msg.text = "wizard.import.file.msg".translate(resource)
        ui.importFile.promptText = "wizard.import.file.prompt".translate(resource)
        ui.choose.text = "wizard.import.file.choose".translate(resource)
        ui.export.text = "dialog.export.title".translate(resource)
        // The disabled state is only re-evaluated when updateLanguage runs.
        ui.export.isDisable = model.dataExported
    }

    fun selectFile() {
        val fileChooser = FileChooser().apply {
            initialDirectory = File(System.getProperty("user.home"))
            extensionFilters.add(FileChooser.ExtensionFilter("Export File (*.uxe)", "*.uxe"))
        }
        // showOpenDialog returns null when the dialog is cancelled, so the current path stays
        // unchanged.
        val choice = fileChooser.showOpenDialog(ui.choose.scene.window)?.toPath()
        if (choice != null) path.value = choice
    }

    fun triggerExport() {
        next.value = ExportWizardPages.INFO
        trigger.value = true
    }

    /**
     * Returns true when the wizard may advance and false only when no file has been chosen.
     */
    suspend fun onNext(): Boolean {
        // export was triggered from this page
        if (next.value == ExportWizardPages.INFO) return true

        // no file selected
        if (model.importSource == null) return false

        return try {
            next.value = ImportWizardPages.METADATA
            val source = model.importSource!!
            // Setting every flag to true first clears failures from an earlier attempt; for
            // example, a previous InvalidFile leaves validFile false until this point.
            model = model.copy(
                validFile = true,
                hasMetadata = true,
                validMetadata = true,
                hasAllDatabases = true,
                validDatabases = true
            )
            // Any of the five caught exceptions thrown here or by getMetadata skips the metadata
            // update below.
            service.validate(source, false)
            val metadata = service.getMetadata(source)
            model = model.copy(
                validFile = true,
                hasMetadata = true,
                validMetadata = true,
                hasAllDatabases = true,
                validDatabases = true,
                metadata = metadata
            )
            true
        } catch (_: InvalidFile) {
            // Only the flag for the failing check is cleared; the other flags keep the values set
            // before validation.
            model = model.copy(validFile = false)
            // Returning true still lets the wizard advance, but to the INVALID page rather than
            // METADATA.
            next.value = ImportWizardPages.INVALID
            true
        } catch (_: MissingMetadata) {
            model = model.copy(hasMetadata = false)
            next.value = ImportWizardPages.INVALID
            true
        } catch (_: InvalidMetadata) {
            model = model.copy(validMetadata = false)
            next.value = ImportWizardPages.INVALID
            true
        } catch (_: MissingDatabase) {
            model = model.copy(hasAllDatabases = false)
            next.value = ImportWizardPages.INVALID
            true
        } catch (_: InvalidDatabase) {
            model = model.copy(validDatabases = false)
            next.value = ImportWizardPages.INVALID
            true
        }
    }
}
