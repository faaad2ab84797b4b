/*
 * Builds a card-shaped tray menu with a title header, two icon buttons, a clipped content area and
 * a bottom close button. The card is built on the first read of root, and shadowRoot caches it so
 * later reads return the same node. The header and close button actions, plus init and dispose,
 * all go to a lazily created TrayMenuController, which gets this component and can reach its
 * internal fields. Those lateinit fields are assigned only while root is first built, so they stay
 * unset until build has been called.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignO

class TrayMenu(internal val primaryStage: Stage) : UIComponent<StackPane, Any>, Disposable {

    /**
     * Lazy, so the controller is created on its first use: in init, in dispose or from a button
     * action.
     */
    private val controller: TrayMenuController by lazy { TrayMenuController(this) }
    /**
     * Stays null until root is first read. After that it holds the card that every later build
     * returns.
     */
    private var shadowRoot: Pane? = null
    internal lateinit var cardPane: CardPane
    internal lateinit var title: Label
    private lateinit var iconBox: HBox
    internal lateinit var close: Button
    internal lateinit var contentStack: StackPane

    override var isInitiated: Boolean = false
    private var trayStack: StackPane? = null

    /**
     * On a cache miss, createCardPane runs the lambda to style the title and add the header
     * buttons and body. The result is then stored in cardPane and shadowRoot, and its card is
     * returned.
     */
    private val root: Pane
        get() = shadowRoot ?: createCardPane() { title, icon ->
            title.styleClass.add("text-bold")
            title.style = Theming.getExtendedCardCSSStyle(primaryColor = Color.TRANSPARENT, textColor = if (Theming.isDarkTheme) Color.WHITE else Theming.colorText).headerTitle
            alignment = Pos.TOP_CENTER
            this@TrayMenu.title = title
            (title.parent as Pane).applySize(height = FXSize(28, max = 28))
            // The two icon buttons, spaced 3 pixels apart, open the main window and close the
            // menu.
            icon.graphic = HBox(3.0).apply {
                iconBox = this
                addButton {
                    styleClass.add("performance-hover")
                    graphic = createMaterialIcon(MaterialDesignO.OPEN_IN_NEW, 16)
                    action {
                        controller.showMainWindow()
                    }
                }
                addButton {
                    styleClass.add("security-hover")
                    graphic = createMaterialIcon(MaterialDesignC.CLOSE_CIRCLE_OUTLINE, 16)
                    action {
                        controller.close()
                    }
                }
            }

            // Fills the card body below the header, using the lambda's VBox receiver.
            createContent()
        }.apply {
            card.apply {
                // Binding managed to visible means a hidden card also leaves layout and takes no
                // space.
                managedProperty().bind(visibleProperty())
                minWidth = 300.0
                maxWidth = 400.0
            }
        }.let {
            cardPane = it
            shadowRoot = it.card
            it.card
        }

    fun VBox.createContent() {
        stackpane {
            contentStack = this
            setVgrow(Priority.ALWAYS)
            minHeight = 280.0
            // Clip the content to the bounds of the stack
            clip = Rectangle().apply {
                // These bindings keep the clip the same size as the stack when it resizes.
                widthProperty().bind(contentStack.widthProperty())
                heightProperty().bind(contentStack.heightProperty())
            }
        }
        children.add(cardContentSeparator)
        hbox {
            region {
                setHgrow(Priority.ALWAYS)
            }
            close = button {
                styleClass.add("primary")
                text = "Close dorlavo UX Test"
                action {
                    controller.closeApp()
                }
            }
        }
    }

    /**
     * Sets the flag and stores the stack before controller.init runs.
     */
    override fun init(initParam: StackPane?) {
        isInitiated = true
        trayStack = initParam

        controller.init()
    }

    /**
     * Returns the stack passed to init, or null before init.
     */
    override val initParam: StackPane? get() = trayStack

    /**
     * The build parameter is ignored.
     */
    override fun build(buildParam: Any?): Pane = root

    override val buildParam: Any? get() = null

    override fun dispose() {
        controller.dispose()
    }

    /**
     * Header styling is applied first, then op runs on the new button, so the caller's classes and
     * graphic are added on top. The inline style repeats the 16-pixel height in CSS.
     */
    private fun HBox.addButton(op: Button.() -> Unit) {
        op(button {
            styleClass.add("material-button")
            styleClass.add("header")
            minHeight = 16.0
            maxHeight = 16.0
            style = "-fx-min-height: 16.0; -fx-max-height: 16.0; -fx-background-color: transparent;"
        })
    }
}
