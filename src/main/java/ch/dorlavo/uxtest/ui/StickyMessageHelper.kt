/*
 * Keeps track of sticky message panes and relays them to registered callbacks. showMessage builds
 * a pane from a component, stores it in an observable map keyed by that component, then passes the
 * pane to each callback. hideMessage removes the entry, disposes the component if it is
 * Disposable, and tells each callback to hide the pane. A callback added later is not sent panes
 * that are already showing.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import javafx.collections.FXCollections
import javafx.scene.layout.Pane

class StickyMessageHelper {

    private val logger by lazy { createLogger(this) }

    private val activeStickyMessages: MutableMap<UIComponent<*, *>, Pane> = FXCollections.observableHashMap()
    private val callbacks = mutableListOf<StickyMessageCallback>()

    fun showMessage(ui: UIComponent<Any, Any>, initParam: Any? = null, buildParam: Any? = null) {
        val pane = try {
            ui.initAndBuild(initParam, buildParam)
        } catch (e: Exception) {
            logger.warn("Couldn't create Sticky Message UI: ${e.message}", e)
            // If building fails, nothing is stored and no callback is called.
            return
        }
        // Showing the same component again replaces its stored pane.
        activeStickyMessages.put(ui, pane)
        callbacks.forEach { cb ->
            cb.showMessage(pane)
        }
    }

    fun hideMessage(ui: UIComponent<*, *>) {
        val pane = activeStickyMessages.remove(ui)
        if (pane == null) {
            // An unknown component is only logged: nothing is disposed and no callback is called.
            logger.warn("No matching UI for Sticky Message '$ui' found!")
            return
        }

        if (ui is Disposable)
            ui.dispose()

        callbacks.forEach { cb ->
            cb.hideMessage(pane)
        }
    }

    fun clear() {
        // hideMessage removes entries from the map, so iterate over a copy of the keys
        activeStickyMessages.keys.toList().forEach { hideMessage(it) }
        activeStickyMessages.clear()
    }

    fun addCallback(callback: StickyMessageCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: StickyMessageCallback) {
        callbacks.remove(callback)
    }

}
