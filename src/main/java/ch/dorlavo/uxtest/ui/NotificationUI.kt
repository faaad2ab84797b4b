/*
 * Builds a notification card: a card pane 250 to 320 pixels wide with a bold header title and a
 * small close button in the header's icon slot, while subclasses fill the body through
 * createContent and tune the card through adjustCard. getRoot builds the node tree on its first
 * call and caches it, so build and init share the same pane. init builds the tree before calling
 * the controller's init, because the title, icon box and close button are lateinit fields filled
 * only during that build. The close button calls whichever controller is set at the moment it is
 * clicked.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

abstract class NotificationUI : UIComponent<Any, Any>, Disposable {

    /**
     * Set through setController; while it is null, init, dispose and the close button do nothing
     * with it.
     */
    private var controller: NotificationUIController? = null
    /**
     * Cached card node; null until the first getRoot call builds it, then returned by every later
     * call.
     */
    private var shadowRoot: Pane? = null
    override var isInitiated: Boolean = false

    /**
     * Assigned only inside getRoot, so reading any of these four before build or init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane
    internal lateinit var title: Label
    internal lateinit var iconBox: HBox
    internal lateinit var close: Button

    fun setController(controller: NotificationUIController) {
        this.controller = controller
    }

    /**
     * Called once, after the default width, shadow and managed binding are applied, so a subclass
     * can override those defaults.
     */
    abstract fun CardPane.adjustCard()

    /**
     * Runs inside the card builder with the body VBox as receiver, after the header title and
     * close button exist.
     */
    abstract fun VBox.createContent()

    override fun build(param: Any?): Pane {
        val result = getRoot()
        return result
    }

    private fun getRoot(): Pane {
        if (shadowRoot == null) {
            val cp =
                    createCardPane(
                        collapsible = false) { titleLabel, iconLabel ->

                        // Bold header title; the icon slot holds the close button
                        titleLabel.styleClass.add("text-bold")

                        title = titleLabel
                        // The header row's height is set to 28 through the title's parent pane,
                        // with the same value as its maximum, so content cannot stretch the
                        // header.
                        val headerTitleHeight = 28

                        // The card's primary colour is transparent, and the title text is white in
                        // the dark theme and Theming.colorText otherwise.
                        titleLabel.style =
                            Theming.getExtendedCardCSSStyle(
                                    primaryColor = Color.TRANSPARENT,
                                    textColor =
                                            (if (Theming.isDarkTheme) Color.WHITE
                                            else Theming.colorText)!!
                                )
                                .headerTitle
                        // Applies to the body VBox, which is the builder's receiver, and places
                        // its children at the top centre.
                        alignment = Pos.TOP_CENTER

                        (titleLabel.parent as Pane).applySize(
                            height = FXSize(headerTitleHeight, max = headerTitleHeight)
                        )

                        iconLabel.graphic =
                            HBox(3.0).apply {
                                iconBox = this
                                button {
                                    close = this
                                    // Binding managed to visible means that hiding the close
                                    // button also frees its space in the icon box.
                                    this.managedProperty().bind(this.visibleProperty())

                                    styleClass.add("material-button")
                                    styleClass.add("security-hover")
                                    styleClass.add("header")
                                    val smbSize = 16
                                    minHeight = smbSize.toDouble()
                                    maxHeight = smbSize.toDouble()
                                    // The inline style repeats the 16 px height and clears the
                                    // background, and it takes precedence over the style classes
                                    // added above.
                                    style = "-fx-min-height: 16.0; -fx-max-height: 16.0; -fx-background-color: transparent;"

                                    graphic =
                                        createMaterialIcon(
                                            MaterialDesignC.CLOSE_CIRCLE_OUTLINE,
                                            smbSize
                                        )
                                    // The controller is looked up at click time, so a controller
                                    // set after the build still receives close.
                                    action { controller?.close() }
                                }
                            }

                        createContent()
                    }

            val cpc = cp.card
            // A hidden card gives up its layout space in whatever pane holds it.
            cpc.managedProperty().bind(cpc.visibleProperty())
            cpc.mainDropShadow()
            cpc.minWidth = 250.0
            cpc.maxWidth = 320.0

            cp.adjustCard()

            cardPane = cp
            shadowRoot = cpc
        }
        // The branch above assigns shadowRoot on the first call, so it is non-null here.
        return shadowRoot!!
    }

    override val buildParam: Any? get() {
        return null
    }

    override fun init(param: Any?) {
        isInitiated = true
        getRoot()

        // The controller's init runs after the tree exists, so its first updateLanguage can write
        // to the labels.
        controller?.init()
    }

    override fun dispose() {
        controller?.dispose()
    }

    override val initParam: Any? get() {
        return null
    }
}
