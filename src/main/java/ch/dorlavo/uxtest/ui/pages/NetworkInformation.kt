/*
 * Builds a JavaFX page that shows network information in a single centered card, with reload and
 * copy buttons in the card header and a content grid that first shows a waiting spinner. The node
 * tree is built on the first read of root and cached, so every build call returns the same pane. A
 * lazily created NetworkInformationController is driven by init, by both button actions and by
 * dispose. The internal lateinit fields are only assigned inside createContent, so they stay unset
 * until build has run once.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.constraintsForColumn
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.ResponsiveContainer

import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignR

class NetworkInformation: UIComponent<Any?, Any?>, Disposable {

    /**
     * Created on first access, so dispose on a component that was never initiated still constructs
     * a controller just to dispose it.
     */
    private val controller: NetworkInformationController by lazy { NetworkInformationController(this) }
    
    /**
     * Cache behind root; null until the first read of root fills it.
     */
    private var shadowRoot: Pane? = null

    private val root: Pane
        get() {
            // Without this early return, each build call would create new nodes and reassign
            // cardPane, fieldContentGrid, reload and copy.
            if (shadowRoot != null) return shadowRoot!!

            val pane = StackPane()
            pane.padding = Insets(6.0, 2.0, 6.0, 2.0)

            createContent(pane)
            shadowRoot = pane
            return pane
        }

    /**
     * Nests the nodes as stackPane, vbox, scroll pane, responsive container and then the card, so
     * only the card area scrolls.
     */
    private fun createContent(stackPane: StackPane) {

        val vbox = VBox()

        val scrollPane = PrettyScrollPane()
        scrollPane.isFitToWidth = true
        scrollPane.isFitToHeight = true
        scrollPane.styleClass.add("transparent-scroll-pane")
        scrollPane.setVgrow(Priority.ALWAYS)
        scrollPane.maxWidth = Double.MAX_VALUE

        val responsiveContainer = ResponsiveContainer()
        responsiveContainer.adjustScrollSpeed(scrollPane)

        // Drop the right padding while the vertical scrollbar is shown in collapsed mode
        scrollPane.vBar.visibleProperty().addListener { _, _, new ->
            responsiveContainer.padding = Insets(6.0,if (new && responsiveContainer.isCollapsed) 0.0 else 10.0,6.0,10.0)
        }

        // The card header is fixed at 28 pixels high by setting both the minimum and maximum
        // height on the title's parent.
        cardPane = createCardPane( collapsible = false, fillWidth = true) { title, icon ->
            alignment = Pos.TOP_CENTER
            (title.parent as Pane).applySize(height = FXSize(min = 28, max = 28))


            // Both 16 pixel buttons sit in one HBox, which replaces the icon's graphic, so they
            // appear where the header icon would be.
            HBox(10.0).let { hbox ->

                reload = hbox.materialButton(MaterialDesignR.RELOAD, iconSize = 16) {
                    styleClass.addAll("button-transparent", "menu-ltd-effect")
                    setMinSize(16.0, 16.0)
                    setMaxSize(16.0, 16.0)
                    action { controller.reload() }
                }

                copy = hbox.materialButton(MaterialDesignC.CONTENT_COPY, iconSize = 16) {
                    styleClass.addAll("button-transparent", "menu-ltd-effect")
                    setMinSize(16.0, 16.0)
                    setMaxSize(16.0, 16.0)
                    action { controller.onCopyAction() }
                }

                icon.graphic = hbox
            }
            cardContentGrid { _, _ ->
                vgap = 10.0
                hgap = 15.0
                prefWidth = 200.0
                constraintsForColumn(0)?.isFillWidth = true
                // The nested grid spans both columns of the card grid and is kept in
                // fieldContentGrid; the waiting spinner is its only initial content.
                add(colSpan = 2) { GridPane().also { fieldContentGrid = it }.apply {
                    // The nested grid gets the same scroll speed adjustment as the responsive
                    // container.
                    adjustScrollSpeed(scrollPane)
                    constraintsForColumn(0)?.apply {
                        // The keys keep their full width; the values take what is left.
                        minWidth = Region.USE_PREF_SIZE
                    }
                    constraintsForColumn(1)?.apply {
                        isFillWidth = true
                        hgrow = Priority.ALWAYS
                    }
                    add(1) {
                        buildWaitingSpinner()
                    }
                } }
            }
        }
        // Caps the card at 1000 pixels wide and centers it, so on wide windows it does not stretch
        // across the full width.
        cardPane.card.maxWidth = 1000.0
        GridPane.setHalignment(cardPane.card, HPos.CENTER)
        responsiveContainer.content = cardPane.card

        scrollPane.content = responsiveContainer
        vbox.children.add(scrollPane)
        stackPane.children.add(vbox)
    }

    /**
     * Centers the icon between two regions that grow equally, and scales it to 8 percent of its
     * size.
     */
    internal fun buildWaitingSpinner(): HBox =
        HBox().also { hbox ->
            hbox.region { setHgrow(Priority.ALWAYS) }
            hbox.children.add(
                DorlavoIcon(4).apply {
                    iconScaleX = 0.08
                    iconScaleY = 0.08
                }
            )
            hbox.region { setHgrow(Priority.ALWAYS) }
        }

    /**
     * Reading any of these fields before build has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var fieldContentGrid: GridPane
    internal lateinit var cardPane: CardPane
    internal lateinit var reload: Button
    internal lateinit var copy: Button

    override val initParam: Any?
        get() = null
    override var isInitiated: Boolean = false
    override fun init(param: Any?) {
        // The flag is set before the controller starts, so it reads true even if controller.init
        // throws.
        isInitiated = true
        controller.init()
    }

    /**
     * Ignores param and returns the cached root.
     */
    override fun build(param: Any?): Pane = root

    override val buildParam: Any?
        get() = null
    /**
     * Only the controller is released; the built nodes stay cached in shadowRoot.
     */
    override fun dispose() {
        controller.dispose()
    }
}
