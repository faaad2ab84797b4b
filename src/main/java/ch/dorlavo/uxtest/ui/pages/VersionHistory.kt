/*
 * Provides the version history page as a UI component whose root is a lazily created VBox and
 * whose behavior lives in a controller. init marks the component initiated and starts the
 * controller, build returns the root, and dispose forwards to the controller.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

/**
 * Version History Page
 */
class VersionHistory : UIComponent<Any?, Any?>, Disposable {

    private val controller: VersionHistoryController by lazy {
        VersionHistoryController(this)
    }

    override var isInitiated: Boolean = false

    private var shadowRoot: Pane? = null

    /**
     * Created on first access and cached in shadowRoot, so every build call returns the same VBox.
     */
    private val root: Pane
        get() = shadowRoot ?: kotlin.run {
            VBox().also {
                shadowRoot = it
            }
        }

    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override val initParam: Any? get() {
        return null
    }

    override fun build(param: Any?): Pane {
        return root
    }

    override val buildParam: Any? get() {
        return null
    }

    override fun dispose() {
        controller.dispose()
    }

}
