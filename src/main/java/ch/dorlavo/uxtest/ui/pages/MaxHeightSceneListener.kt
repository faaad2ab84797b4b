/*
 * Binds a pane's max height to the height of its first non-null scene minus 75, then stops
 * listening.
 */
package ch.dorlavo.uxtest.ui.pages

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.Scene
import javafx.scene.layout.Pane

internal class MaxHeightSceneListener(val pane: Pane) : ChangeListener<Scene?> {
    override fun changed(
        observable: ObservableValue<out Scene?>,
        oldScene: Scene?,
        scene: Scene?,
    ) {
        if (scene == null) {
            return // leave as is
        }

        pane.maxHeightProperty().bind(scene.heightProperty().subtract(75.0))
        // Detaching here means later scene changes never rebind the pane's height.
        pane.sceneProperty().removeListener(this)
    }
}
