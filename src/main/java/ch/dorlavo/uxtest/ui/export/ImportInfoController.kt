/*
 * Fills the import info page's labels with translated texts and keeps them current by listening to
 * the injected resource's locale between init and dispose. It also holds the page's ready flag
 * (true from the start), the next-trigger flag (left false) and the model passed on as output.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.res.translate
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

class ImportInfoController(private val ui: ImportInfo): KoinComponent, Disposable {

    private val resource: Resource by inject()

    val ready = SimpleBooleanProperty(true)
    val trigger = SimpleBooleanProperty(false)


    var model = ImportModel()

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * Although it appears after init, this property is set at construction, so it exists before
     * init can add it.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        updateLanguage()
    }

    fun updateLanguage() {
        ui.title.text       = translate("wizard.import.info.title", resource)
        ui.subtitle.text    = translate("wizard.import.info.subtitle", resource)

        ui.msg1.text        = translate("wizard.import.info.msg1", resource)
        ui.msg2.text        = translate("wizard.import.info.msg2", resource)
        ui.msg3.text        = translate("wizard.import.info.msg3", resource)
        ui.msg4.text        = translate("wizard.import.info.msg4", resource)
    }
}
