/*
 * Controller for the export-type page. It turns checkbox state into the ready flag and the
 * ExportResultsModel. It also keeps the page texts in sync with the current locale. init registers
 * a locale listener and dispose removes it, so the two calls come in pairs.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

class ExportResultsTypeController(private val ui: ExportResultsType) : KoinComponent, Disposable {
    private val resource: Resource by inject()
    /**
     * Kept as a field so that dispose can remove the same listener instance that init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        updateLanguage()
    }

    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)

    var model = ExportResultsModel()

    fun onSelect() {
        // True when at least one format is checked. For example, only json checked gives ready =
        // true, and none checked gives false.
        ready.value = ui.csv.isSelected || ui.json.isSelected || ui.flatJson.isSelected
        // Replaces the model with a copy, so fields other than the three format flags stay as they
        // were. For example, only json checked gives csv = false, json = true, flatJson = false.
        model = model.copy(csv = ui.csv.isSelected, json = ui.json.isSelected, flatJson = ui.flatJson.isSelected)
    }

    fun init() {
        // Each call adds the listener again. The page calls this once, when it first builds its
        // root.
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    fun updateLanguage() {
        // Keys are formed as prefix plus a suffix, for example "wizard.results.export.type.csv"
        // for the CSV checkbox text.
        val prefix = "wizard.results.export.type"
        (prefix + ".title").translateWith(resource).applyTo(ui.title.textProperty())
        (prefix + ".subtitle").translateWith(resource).applyTo(ui.subtitle.textProperty())
        (prefix + ".message").translateWith(resource).applyTo(ui.message.textProperty())
        (prefix + ".csv").translateWith(resource).applyTo(ui.csv.textProperty())
        (prefix + ".json").translateWith(resource).applyTo(ui.json.textProperty())
        (prefix + ".flatJson").translateWith(resource).applyTo(ui.flatJson.textProperty())
    }

}
