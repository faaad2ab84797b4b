/*
 * Blank page whose build returns an empty VBox, while its init and dispose calls go to an
 * EmptyController.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable

import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

/**
 * Empty page backed by an [EmptyController].
 */
class Empty : UIComponent<Any, Any>, Disposable {

    override val initParam get() = null
    override val buildParam get() = null

    private var shadowRoot: Pane? = null

    /**
     * Created on first access and kept in shadowRoot, so every build call returns the same pane.
     */
    private val root: Pane
        get() = shadowRoot ?: VBox().also { shadowRoot = it }

    override var isInitiated: Boolean = false

    /**
     * Controller class
     */
    private val controller: EmptyController by lazy { EmptyController(this) }

    override fun init(init: Any?) {
        // Set before the controller starts, so the flag is already true while it runs.
        isInitiated = true
        controller.init()
    }

    override fun build(build: Any?) = root

    override fun dispose() {
        controller.dispose()
    }
}
