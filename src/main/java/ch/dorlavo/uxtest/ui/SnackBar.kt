package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.model.AppData
import javafx.animation.TranslateTransition
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.control.Control
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.util.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Small message panel which animates from and to the bottom of the app.
 *
 * @property message The message to display
 * @property actions List of actions to display on the right side of the message
 * @property content Custom content which replaces the default message panel
 * @property visibleDuration The delay between the start of the up movement and the start of the down movement
 * @property moveDuration The duration of the up and down movement animations
 *
 * @constructor Creates a new message panel
 */
class SnackBar(
    val message: String? = null,
    private val actions: List<SnackBarAction> = emptyList(),
    val content: Node? = null,
    private val visibleDuration: javafx.util.Duration = javafx.util.Duration.millis(3000.0),
    private val moveDuration: javafx.util.Duration = javafx.util.Duration.millis(250.0)
) : KoinComponent{

    /**
     * Custom content takes precedence, so when both are set the message is never displayed.
     */
    init {
        if (message == null && content == null)
            throw IllegalArgumentException("Either the message or the custom content needs to be set!")
    }

    private val appData : AppData by inject()

    /**
     * Displays the snack bar.
     *
     * @param stack Optional stack on which to display the panel. If null, it will be shown as an overlay
     */
    fun show(stack: StackPane? = null){
        // With no stack given and no overlay in AppData, this returns without showing anything.
        showSnack(stack ?: appData.overlay ?: return)
    }

    private fun showSnack(stack: StackPane) {
        // Runs on the JavaFX thread, so the scene graph edits and delays below never block or
        // leave it.
        CoroutineScope(Dispatchers.JavaFx)
            .launch(exceptionHandler(createLogger(this))) {
                val node = if (content != null) content
                else buildDefaultUI()

                StackPane.setAlignment(node, Pos.BOTTOM_CENTER)
                //ensure that the snack bar ui has the desired css class
                if (!node.styleClass.contains("snack-bar"))
                    // The check avoids adding the class twice when the same content node is shown
                    // again.
                    node.styleClass.add("snack-bar")
                //add to the stack
                stack.children.add(node)
                // Kept behind the other children while layout measures it, so it doesn't flash at
                // its final position.
                node.toBack() //ensure that it is at the very back

                //wait until it is calculated
                delay(50.milliseconds)

                //extract relevant child ui for the layout calculations
                val root = if (node is Group) node.children.firstOrNull() ?: node else node
                //extract the height from this root UI
                val height = when(root){
                    is Control -> root.height
                    is Region -> root.height
                    else -> null
                }

                //if we got a height, we can align the up and down animation without a gap to the bottom
                if (height != null)
                    // Shifts the node down by its own height so it starts just below the bottom
                    // edge before it comes to the front.
                    node.translateY = height

                node.toFront() //move the node to the front so that it shows above all other UIs
                //build and play the translation which moves the message up
                buildTranslation(node).playFromStart()

                // Counted from the start of the up movement, so a 3000 ms duration with a 250 ms
                // move leaves the bar fully up for about 2750 ms.
                delay(visibleDuration.toMillis().milliseconds) //wait for a few seconds

                //now move the message down again
                val translation = buildTranslation(node, false)

                //detach panel, when it is down again
                translation.setOnFinished {
                    // The node is removed only after the down movement finishes, so it stays
                    // attached while sliding out.
                    stack.children.remove(node)
                }

                translation.playFromStart()
            }
    }

    private fun buildDefaultUI() = Group(
        HBox().apply {
            prefHeight = 40.0
            prefWidth = 200.0
            addClass("snack-bar")

            region {
                minWidth = 20.0
            }
            label {
                addClass("message")
                wrapping()
                text = message
            }
            actions.forEach { action ->
                button {
                    addClass("action")
                    action.label?.let { text = it }
                    action.icon?.let { graphic = createMaterialIcon(it) }
                    setOnAction { action.onClick() }
                }
            }
            region {
                minWidth = 20.0
            }
        }
    )

    private fun buildTranslation(node: Node, show: Boolean = true) = TranslateTransition(
        moveDuration, node
    ).apply {
        //extract relevant child ui for the layout calculations
        val root = if (node is Group) node.children.firstOrNull() ?: node else node
        //extract the height from this root UI
        val height = when(root){
            is Control -> root.height
            is Region -> root.height
            else -> null
        }

        // If the root is neither a Control nor a Region, no start or end offset is set.
        if (height != null) {
            //translation from the bottom to an offset from the top is subject to the current show argument
            fromY = if(show) height else -5.0
            toY = if (show) -5.0 else height
        }

        cycleCount = 1
        // The down movement is a separate transition because of the visible pause, so auto reverse
        // stays off.
        isAutoReverse = false
    }
}
