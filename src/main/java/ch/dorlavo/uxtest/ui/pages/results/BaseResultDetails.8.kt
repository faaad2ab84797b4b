package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.geometry.Pos
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.HBox
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

// Notes-card construction of the result details page (another version).
// Members used here and declared elsewhere in the class:
//   protected abstract val controller: BaseResultDetailsController<RESULT_TYPE>
//   internal var notesWrapper: StackPane
//   internal var notesSaveButton: Button
abstract class BaseResultDetails<RESULT_TYPE> : UIComponent<Any?, Any?>, Disposable, IsDialog, NamedHandler {

    private fun createNotesCard() = createCardPane { title, icon ->
        title.text = "Notes"
        icon.graphic = HBox(3.0).apply {
            translateY = 2.0
            alignment = Pos.CENTER
            notesSaveButton = materialButton(MaterialDesignC.CONTENT_SAVE_OUTLINE, iconSize = 16) {
                onAction = onKey("save") {
                    // The listener stays detached until the save task finishes and serializeNotes
                    // runs in its ui callback.
                    notesPropertyChanged.removeChangeListener()
                    val task = controller.saveNotes()

                    // after saving also reserialize to reset change listener
                    task.ui(handler = ::serializeNotes)
                }
            }
        }
        maxWidth = Double.MAX_VALUE
        notesWrapper = stackpane {
            editor = codeEditor {
                fitToParentWidth()
                minHeight = 150.0
            }
        }
    }

    companion object
}
