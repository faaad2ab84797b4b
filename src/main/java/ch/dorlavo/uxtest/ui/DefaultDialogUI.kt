/*
 * Builds the JavaFX view for an overlay dialog in one of two fixed layouts. The maximized layout
 * is a BorderPane with a 40 px header bar, and the non-maximized layout is a card in a StackPane
 * with a small button strip at the top right. Both layouts use createContent and createFooter,
 * which publish their containers through lateinit fields. Every button sends its action to a
 * lazily created controller. The root pane is built on first access and cached, so title,
 * contentContainer, footerBox and the other lateinit fields hold values only after that first
 * access.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.separator
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.paddingHorizontal
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.model.AppData

import javafx.beans.binding.Bindings
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.HeaderBar
import javafx.scene.layout.HeaderDragType
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.StageStyle

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

internal class DefaultDialogUI<INIT, BUILD, RESULT>(
    val dialog: OverlayDialog,
    val defaultDialog: DefaultDialog<INIT, BUILD, RESULT>,
    val contentUI: UIComponent<INIT, BUILD>,
    val maximizable: Boolean = false,
    val maximized: Boolean = false,
    val hasMinimizedCloseButton: Boolean = false,
    val showFooter: Boolean = true
) : UIComponent<INIT, BUILD>, Disposable {

    // root
    private var shadowRoot: Pane? = null
    /**
     * Returns the cached pane if there is one; otherwise it builds the layout chosen by the
     * constructor flag maximized. Each builder stores its pane in shadowRoot, so every later read
     * returns the same pane.
     */
    val root: Pane get() = shadowRoot ?: when {
        maximized -> createMaximizedContent()
        else -> createNonMaximizedContent()
    }

    /**
     * In the maximized layout this is the header's back arrow. Otherwise it is the footer close
     * button, which exists only when hasMinimizedCloseButton is false, so it stays null for a
     * non-maximized dialog with that flag set.
     */
    var closeButton: Button? = null
    lateinit var title: Label
    lateinit var additionalHeaderContainer: HBox
    lateinit var toggleMaximizedButton: Button
    var minimizedCloseButton: Button? = null

    private fun createMaximizedContent(): BorderPane {
        return BorderPane().apply {
            // A bottom inset of -1 lets the footer reach one pixel past the pane's lower bound.
            padding = insets(0, 0, -1, 0)
            styleClass += "default-dialog"
            styleClass += "maximized"

            // header
            top = hbox(spacing = 5.0, alignment = Pos.CENTER_LEFT) {
                // Binding managed to visible means a hidden header also gives up its layout space.
                managedProperty().bind(visibleProperty())
                styleClass += "header-container"
                id = "header-bar"
                minHeight = 40.0
                maxHeight = 40.0
                paddingAll = 5.0
                mainDropShadow()
                alignment = Pos.CENTER_LEFT

                // The anonymous KoinComponent lets this class inject AppData. The stage is read
                // once, while the layout is being built.
                val primaryStage = object : KoinComponent {
                    val value: AppData by inject()
                }.value.primaryStage
                // With a stage that is not EXTENDED, the header items go straight into this HBox.
                // With no stage, or with an EXTENDED stage, they go into a HeaderBar instead.
                if (primaryStage != null && StageStyle.EXTENDED != primaryStage.style) {
                    leading()
                    center()
                    trailing(addTrailingSeparator = false)
                } else {
                    // header placed in a HeaderBar, padded by the system insets
                    var headerBarDraggableArea: Node? = null

                    // Each HeaderBar slot is an HBox filled by the same helpers as the plain
                    // branch. Only this branch adds the trailing separator.
                    children += HeaderBar().apply {
                        hgrow = Priority.ALWAYS
                        leading = HBox().apply { alignment = Pos.CENTER_LEFT; leading() }
                        center = HBox().apply { alignment = Pos.CENTER_LEFT; center { headerBarDraggableArea = it } }
                        trailing = HBox().apply { alignment = Pos.CENTER_LEFT; trailing(addTrailingSeparator = true) }
                    }.also {
                        // The side paddings come from the HeaderBar's system insets at build time,
                        // so the header content clears the window's own controls.
                        paddingLeft = it.leftSystemInset.width
                        paddingRight = it.rightSystemInset.width
                    }
                    primaryStage?.let { HeaderBar.setPrefButtonHeight(it, 40.0) }
                    // Only the growing spacer from center() becomes draggable, so the buttons and
                    // title still take clicks.
                    headerBarDraggableArea?.let { HeaderBar.setDragType(it, HeaderDragType.DRAGGABLE_SUBTREE) }
                }
            }

            // The receiver here is the BorderPane, so content goes to its center and the footer to
            // its bottom.
            createContent()
            createFooter()
            shadowRoot = this
        }
    }

    /**
     * Assigns closeButton and title, and wires the back arrow to the controller's back action.
     */
    private fun HBox.leading() {
        stackpane {
            alignment = Pos.CENTER
            minWidth = 50.0

            materialButton(MaterialDesignA.ARROW_LEFT) {
                closeButton = this
                id = "default-dialog.back-button"
                styleClass += "header"
                this.contentDisplay = ContentDisplay.GRAPHIC_ONLY
                action(controller::back)
            }
        }
        region { minWidth = 5.0 }
        title = label {
            id = "label-title"
            styleClass += "material-button"
            styleClass += "no-focus"
            alignment = Pos.CENTER
            maxWidth = Double.MAX_VALUE
        }
    }

    /**
     * Adds a spacer that takes all free width and hands it to the callback, which the HeaderBar
     * branch uses to mark the drag area.
     */
    private fun HBox.center(setDraggableArea: (Node) -> Unit = {}) = apply {
        region {
            hgrow = Priority.ALWAYS
            setDraggableArea(this)
        }
    }

    /**
     * Assigns additionalHeaderContainer, toggleMaximizedButton and minimizedCloseButton. In this
     * layout the minimized close button always starts hidden, whatever hasMinimizedCloseButton
     * says.
     */
    private fun HBox.trailing(addTrailingSeparator: Boolean) = apply {
        additionalHeaderContainer = hbox(spacing = 10.0) { alignment = Pos.CENTER_RIGHT }
        toggleMaximizedButton = materialButton(icon = MaterialDesignW.WINDOW_RESTORE, iconSize = 20) {
            id = "default-dialog.maximize-button"
            styleClass += listOf("button-transparent", "menu-ltd-effect")
            action(controller::toggleMaximized)
            managedProperty().bind(visibleProperty())
            isVisible = maximizable
        }
        minimizedCloseButton = materialButton(icon = MaterialDesignC.CLOSE, iconSize = 20) {
            id = "default-dialog.minimized-close-button"
            styleClass += listOf("button-transparent", "menu-ltd-effect")
            action(controller::onMinimizedClose)
            managedProperty().bind(visibleProperty())
            isVisible = false
        }

        if (addTrailingSeparator) separator(Orientation.VERTICAL) { styleClass += listOf("thin", "white") }
    }

    // cardPane
    var cardPane: CardPane? = null

    /**
     * The card callback receives the card's title label and stores it in the shared title field.
     * Content and footer are then built inside the card.
     */
    private fun createNonMaximizedContent(): StackPane {
        return StackPane().apply {
            createCardPane(
            ) { title, _ ->
                this@DefaultDialogUI.title = title
                title.text = "#Report Viewer"
                title.styleClass += "content-text-bold"
                styleClass += "default-dialog"
                styleClass += "non-maximized"
                styleClass += "no-padding"
                // Only the bottom corners are rounded.
                style = "-fx-background-radius: 0 0 0.8em 0.8em;"
                // The content is wrapped in a VBox so that createContent takes its VBox branch and
                // adds itself as a child.
                vbox {
                    paddingHorizontal = 5.0
                    vgrow = Priority.ALWAYS
                    createContent()
                }
                createFooter().apply { padding = insets(5, 5, 5, 5) }
            }.also {
                // The CardPane is kept for outside access, and its card node becomes the first
                // StackPane child, so the button strip added next draws over it.
                cardPane = it
                children += it.card
            }
            hbox {
                alignment = Pos.CENTER_RIGHT
                // Capping the height at 22 stops the StackPane from stretching the strip over the
                // whole card.
                maxHeight = 22.0
                StackPane.setAlignment(this, Pos.TOP_RIGHT)
                additionalHeaderContainer = hbox(spacing = 5.0) { alignment = Pos.CENTER_RIGHT }
                toggleMaximizedButton = materialButton(icon = MaterialDesignW.WINDOW_MAXIMIZE, iconSize = 20) {
                    id = "default-dialog.maximize-button"
                    styleClass += listOf("button-transparent", "menu-ltd-effect")
                    action(controller::toggleMaximized)
                    managedProperty().bind(visibleProperty())
                    isVisible = maximizable
                }
                minimizedCloseButton = materialButton(icon = MaterialDesignC.CLOSE, iconSize = 20) {
                    id = "default-dialog.minimized-close-button"
                    styleClass += listOf("button-transparent", "menu-ltd-effect")
                    action(controller::onMinimizedClose)
                    managedProperty().bind(visibleProperty())
                    // Unlike the maximized layout, this close button's visibility follows
                    // hasMinimizedCloseButton.
                    isVisible = hasMinimizedCloseButton
                }
            }
            shadowRoot = this
        }
    }

    // lifecycle
    override var isInitiated: Boolean = false

    /**
     * Created on first use, which can be a button action, init or dispose.
     */
    private val controller: DefaultDialogUIController<INIT, BUILD, RESULT> by lazy {
        DefaultDialogUIController(ui = this)
    }

    // init: initialise the controller once, store initParam and update
    private var shadowInitParam: INIT? = null
    override val initParam: INIT? by this::shadowInitParam
    /**
     * The controller's init runs only on the first call, while update runs on every call. The
     * parameter is stored before update, so update can read the new initParam.
     */
    override fun init(param: INIT?) {
        if (!isInitiated) {
            isInitiated = true
            controller.init()
        }
        shadowInitParam = param
        controller.update()
    }

    // build: store buildParam and return root
    private var shadowBuildParam: BUILD? = null
    override val buildParam: BUILD? by this::shadowBuildParam
    /**
     * The layout does not depend on the parameter: the first call builds the root, and every later
     * call returns the same pane.
     */
    override fun build(param: BUILD?): Pane {
        shadowBuildParam = param
        return root
    }

    override fun dispose() = controller.dispose()

    // content
    lateinit var contentContainer: VBox
    /**
     * The new VBox is attached by receiver type: appended to a VBox, or set as a BorderPane's
     * center. For any other Pane type it is returned but left unattached.
     */
    private fun Pane.createContent() = VBox().apply {
        contentContainer = this
        styleClass += "content-container"
        padding = insets(8.0, 2.0)
        maxHeight = Double.MAX_VALUE
        vgrow = Priority.ALWAYS
    }.also {
        when (this) {
            is VBox -> children += it
            is BorderPane -> center = it
        }
    }

    // footer
    lateinit var footerBox: HBox
    lateinit var footerContainer: HBox
    /**
     * footerContainer comes first and grows to fill the width, pushing any close button to the
     * right edge.
     */
    private fun Pane.createFooter() = HBox(5.0).apply {
        footerBox = this
        styleClass += "footer"
        alignment = Pos.CENTER_RIGHT
        if (maximized) {
            minHeight = 50.0
            padding = insets(10.0, 5.0, 5.0, 5.0)
        }

        footerContainer = hbox(spacing = 5.0) { hgrow = Priority.ALWAYS }
        // The footer close button is created only for a non-maximized dialog without a minimized
        // close button.
        if (!(maximized || hasMinimizedCloseButton)) {
            closeButton = button {
                id = "default-dialog.close-button"
                if (maximized) styleClass += "inverted"
                // An empty 16 px Region as the graphic gives this button the same height as a
                // non-maximized button from createFooterButton.
                graphic = Region().apply {
                    minHeight = 16.0
                    maxHeight = 16.0
                }
                managedProperty().bind(visibleProperty())
                action(controller::close)
            }
        }

        managedProperty().bind(visibleProperty())
        // The condition reads as (container not empty, or footer has more than one child) and
        // showFooter. For example, a non-maximized footer with footerContainer plus closeButton
        // has 2 children and shows even when empty. A maximized footer has 1 child and shows only
        // once something is added to footerContainer. showFooter is a constant, so that binding
        // term never changes.
        visibleWhen(
            Bindings.isNotEmpty(footerContainer.children)
                .or(Bindings.size(children).greaterThan(1))
                .and(Bindings.createBooleanBinding({ showFooter }))
        )
    }.also {
        when (this) {
            is VBox -> children += it
            is BorderPane -> bottom = it
        }
    }

    companion object {

        /**
         * Builds a button styled like the header's own buttons, with a 20 px icon. With no icon it
         * has no graphic, and it leaves layout when hidden.
         */
        fun createAdditionalMinimizedHeaderButton(id: String? = null, icon: Ikon? = null) =
            Button().apply {
                this.id = id
                styleClass.addAll("button-transparent", "menu-ltd-effect")
                icon?.also {
                    graphic = createMaterialIcon(icon, 20)
                }
                managedProperty().bind(visibleProperty())
            }

        fun createFooterButton(id: String? = null, maximized: Boolean = false, icon: Ikon? = null) =
            Button().apply {
                this.id = id
                styleClass += "secondary"
                if (maximized) styleClass += "inverted"
                // With no icon, an empty Region of the icon's height (28 px maximized, 16 px
                // otherwise) keeps the button the same height as buttons that have icons.
                graphic = when (icon) {
                    null -> Region().apply {
                        if (maximized) {
                            minHeight = 28.0
                            maxHeight = 28.0
                        } else {
                            minHeight = 16.0
                            maxHeight = 16.0
                        }
                    }

                    else -> createMaterialIcon(icon, if (maximized) 28 else 16).apply { styleClass += "follow" }
                }
                managedProperty().bind(visibleProperty())
            }
    }

}
