/*
 * Manages notification components through an observable list whose change listener does the real
 * work. Adding a component builds its pane from the stored init and build parameters and passes it
 * to every registered callback. Removing one disposes it if it is disposable, asks the callbacks
 * to hide its pane, and drops its stored parameters and pane. The public methods record
 * parameters, dispose components and change the list, and the listener reacts to those changes.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.scene.layout.Pane

/**
 * A helper class to manage notifications.
 *
 */
class NotificationHelper {
    private val notificationUIs: ObservableList<UIComponent<Any, Any>> = FXCollections.observableArrayList()
    /**
     * Parameters are stored before the component enters the list because the listener reads them
     * while building the pane.
     */
    private val notificationUIInitParams = mutableMapOf<UIComponent<Any, Any>, Any?>()
    private val notificationUIBuildParams = mutableMapOf<UIComponent<Any, Any>, Any?>()
    private val notificationPanes = mutableMapOf<UIComponent<Any, Any>, Pane>()
    private val callbacks = mutableListOf<NotificationCallback>()

    init {
        // One change event can hold several sub-changes, so next() is looped until each is
        // handled.
        notificationUIs.addListener(ListChangeListener { change ->
            while (change.next()) {
                change.addedSubList.forEach { addedElement ->
                    @Suppress("UNCHECKED_CAST")
                    val pane = addedElement.initAndBuild(
                        notificationUIInitParams[addedElement],
                        notificationUIBuildParams[addedElement]
                    ).apply {
                        // Tags the pane with its component under "ui", so code that receives only
                        // the pane can find its component.
                        this.properties["ui"] = addedElement
                    }

                    callbacks.forEach {
                        it.showNotification(pane)
                    }
                    notificationPanes[addedElement] = pane

                }
                change.removed.forEach { removed ->
                    if (removed is Disposable) {
                        removed.dispose()
                    }

                    // A component with no recorded pane skips the hide callbacks.
                    notificationPanes[removed]?.let {
                        callbacks.forEach { callback ->
                            callback.hideNotification(it)
                        }
                    }
                    notificationPanes.remove(removed)
                    notificationUIInitParams.remove(removed)
                    notificationUIBuildParams.remove(removed)
                }
            }
        })
    }

    fun addNotification(
        notificationUI: UIComponent<Any, Any>,
        initParam: Any? = null,
        buildParam: Any? = null
    ) {
        // Duplicates are ignored, so a listed component is built and shown only once; the check
        // uses equals.
        if (notificationUIs.contains(notificationUI)) {
            return
        }
        notificationUIInitParams[notificationUI] = initParam
        notificationUIBuildParams[notificationUI] = buildParam
        notificationUIs.add(notificationUI)
    }

    fun removeNotification(notificationUI: UIComponent<Any, Any>) {
        if (notificationUI is Disposable) {
            notificationUI.dispose()
        }
        notificationUIs.remove(notificationUI)
    }

    fun clear() {
        notificationUIs.forEach {
            if (it is Disposable) {
                it.dispose()
            }
        }
        // Clearing sends one removal change covering every element, so the listener hides and
        // forgets them all.
        notificationUIs.clear()
    }

    /**
     * A callback added later is not told about panes that are already shown.
     */
    fun addNotificationCallback(callback: NotificationCallback) {
        callbacks.add(callback)
    }

    fun removeNotificationCallback(callback: NotificationCallback) {
        callbacks.remove(callback)
    }
}
