package ch.dorlavo.uxtest.ui

import javafx.scene.layout.Pane

/**
 * Callback for displaying sticky messages on top of the UI.
 *
 */
interface StickyMessageCallback {

    /**
     * Displays a ui over the actual content
     *
     * @param ui UI to display
     */
    fun showMessage(ui: Pane)

    /**
     * Hides the ui again.
     */
    fun hideMessage(ui: Pane)

}
