/*
 * Provides the message history page as a UI component whose layout is an empty VBox. The VBox is
 * created on the first build and reused on later ones. init flags the component as initiated and
 * starts its MessageHistoryController, and dispose passes through to that controller.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

class MessageHistory: UIComponent<Nothing?, Nothing?>, Disposable {

    private val controller by lazy { MessageHistoryController(this) }
    private var shadowRoot: Pane? = null

    private val root: Pane
        get() {
            // A stored root is returned directly, so repeated build calls yield the same VBox.
            shadowRoot?.let { return it }

            return VBox().apply { shadowRoot = this }
        }

    override val buildParam: Nothing?
        get() = null
    override var isInitiated = false
    override val initParam: Nothing?
        get() = null

    override fun init(param: Nothing?) {
        isInitiated = true

        controller.init()
    }

    override fun build(param: Nothing?) : Pane {
        return root
    }

    override fun dispose() {
        controller.dispose()
    }
}
