/*
 * A minimal UI component that also serves as its own dialog action handler. build returns one
 * lazily created VBox and stores the last build parameter, and init stores the last init
 * parameter. Its onAction returns true for every button, so it never vetoes an action.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.Disposable

import javafx.geometry.Pos
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

internal class DefaultDialogTestUI : UIComponent<Any, Any>, Disposable, DefaultDialog.OnActionHandler {

    private var shadowRoot: Pane? = null

    private val root: Pane
    get() = shadowRoot ?: VBox().apply {
        maxHeight = Double.MAX_VALUE
        alignment = Pos.TOP_LEFT

    }.also { shadowRoot = it }

    override var isInitiated: Boolean = false

    private var shadowInitParam: Any? = null

    override val initParam: Any? by ::shadowInitParam

    private var shadowBuildParam: Any? = null

    override val buildParam: Any? by ::shadowBuildParam

    var dialog: DefaultDialog<Any, Any, Any>? = null

    override fun onAction(buttonId: String, dialog: OverlayDialog, data: Any?): Boolean = true

    override fun init(param: Any?) {
        if (!isInitiated) {
            isInitiated = true
        }

        shadowInitParam = param
    }

    override fun build(param: Any?): Pane {
        shadowBuildParam = param

        return root
    }

    override fun dispose() {

    }
}
