/*
 * Fills the invalid-import page's labels with translated text picked from the current ImportModel
 * and refreshes them whenever the locale changes. init registers the locale listener and must run
 * after the page's labels exist; dispose removes it.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.res.translate
import java.util.Locale
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class ImportInvalidController(private val ui: ImportInvalid) : KoinComponent, Disposable {
	private val resource by inject<Resource>()

	val ready = SimpleBooleanProperty(false)
	val trigger = SimpleBooleanProperty(false)

	var model: ImportModel = ImportModel()

	/**
	 * Kept in a field so dispose removes the same listener instance that init added.
	 */
	private val languageListener = ChangeListener<Locale> { _, _, _ ->
		updateLanguage()
	}

	fun init() {
		resource.localeProperty().addListener(languageListener)
		updateLanguage()
	}

	override fun dispose() {
		resource.localeProperty().removeListener(languageListener)
	}

	fun updateLanguage() {
		ui.title.text = "wizard.import.invalid.title".translate(resource)
		ui.subtitle.text = "wizard.import.invalid.subtitle".translate(resource)

		// Comparing with false means null and true both give an empty string. For example,
		// validFile = null leaves generalIssue hidden; only an explicit false shows the message.
		ui.generalIssue.text = if (model.validFile == false) {
			"wizard.import.invalid.generalIssue".translate(resource)
		} else ""
		ui.missingMetadata.text = if (model.hasMetadata == false) {
			"wizard.import.invalid.missingMetadata".translate(resource)
		} else ""
		ui.invalidMetadata.text = if (model.validMetadata == false) {
			"wizard.import.invalid.invalidMetadata".translate(resource)
		} else ""
		ui.missingDatabase.text = if (model.hasAllDatabases == false) {
			"wizard.import.invalid.missingDatabase".translate(resource)
		} else ""
		ui.invalidDatabase.text = if (model.validDatabases == false) {
			"wizard.import.invalid.invalidDatabase".translate(resource)
		} else ""
	}
}
