/*
 * Drives a MessageDialogUI: closeWith ends the dialog with a Result, and init translates the
 * buttons and keeps them translated. init registers a locale listener, then runs the first
 * translation at once.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.scene.control.Button
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MessageDialogUIController(ui: MessageDialogUI) : UIController<MessageDialogUI>(ui), Disposable, KoinComponent {

    val resource: Resource by inject()

    fun closeWith(result: MessageDialog.Result) {
        // The lambda supplies the result that MessageDialog's HIDDEN handler reads back as the
        // dialog's result.
        ui.dialog.close { result }
    }

    override fun dispose() {

    }

    fun init() {
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }

    private fun updateLanguage() {
        // Buttons carry their translation key in their properties map
        ui.buttonBox.children.forEach { node ->
            if (node is Button) {
                // Buttons without a String "language.key" entry keep their current text.
                val key = node.properties["language.key"]
                if (key is String) {
                    val translatedButton = key.translateWith(resource)
                    translatedButton.applyTo(node.textProperty())
                }
            }
        }
    }

}
