/*
 * Receives each notification pane when it is shown and when hidden.
 */
package ch.dorlavo.uxtest.ui

import javafx.scene.layout.Pane

interface NotificationCallback {

    fun showNotification(pane: Pane)

    fun hideNotification(pane: Pane)
}
