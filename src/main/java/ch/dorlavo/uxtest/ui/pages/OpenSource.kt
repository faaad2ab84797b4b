/*
 * Shows license information as a column of collapsible cards inside a scrollable, responsive page.
 * getRoot builds the node tree once, caches it in shadowRoot, and fills in scroll, pane, container
 * and cardsContainer along the way. buildLicenseCard reads pane and cardsContainer, so cards
 * should be built only after build has run; otherwise reading the lateinit pane throws. Header
 * clicks, link clicks and the init and dispose lifecycle calls are all passed to a controller that
 * is given this page.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingBottom
import ch.dorlavo.library.desktop.core.fx.paddingTop
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultCardCSSBackgroundRadiusAll
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.ResponsiveContainer

import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

import org.kordamp.ikonli.materialdesign2.MaterialDesignC

class OpenSource : UIComponent<Any, Any>, Disposable {
    /**
     * Created on first use, which is the first init, dispose, header click or link click.
     */
    private val controller by lazy { OpenSourceController(this) }
    /**
     * Holds the built root so later calls to build return the same tree instead of creating a new
     * one.
     */
    private var shadowRoot: Pane? = null
    internal lateinit var pane: Pane
    internal lateinit var scroll: PrettyScrollPane
    internal lateinit var container: VBox
    /**
     * Stays null until getRoot runs; a card built while it is null does not bind its text width.
     */
    internal var cardsContainer: VBox? = null

    /**
     * Builds the nesting VBox, PrettyScrollPane, ResponsiveContainer, centered VBox, container and
     * then cardsContainer, and stores the outer VBox in shadowRoot.
     */
    private fun getRoot(): Pane {
        return shadowRoot ?: VBox().apply {
            children += PrettyScrollPane().apply {
                scroll = this
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
                vgrow = Priority.ALWAYS
                maxWidth = Double.MAX_VALUE
                // With fit-to-width on and the horizontal bar off, content follows the viewport
                // width instead of scrolling sideways.
                hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER

                val adaptedPane = ResponsiveContainer().also { pane = it }

                adaptedPane.adjustScrollSpeed(scroll)

                // Drop the right padding while the vertical scrollbar is shown in collapsed mode
                scroll.vBar.visibleProperty().addListener { _, _, new ->
                    adaptedPane.padding = Insets(6.0, if (new && adaptedPane.isCollapsed) 0.0 else 10.0, 6.0, 10.0)
                }

                VBox(10.0).apply {
                    translateX = 5.0
                    GridPane.setHalignment(this, HPos.CENTER)
                    alignment = Pos.TOP_CENTER
                    // Caps the card column at 1000 px; the centered alignment in the grid cell
                    // keeps it in the middle of wider windows.
                    maxWidth = 1000.0
                    paddingTop = 5.0
                    paddingBottom = 5.0

                    container = vbox(0.0) {
                        adjustScrollSpeed(scroll)
                        styleClass.add("transparent-pane")

                        cardsContainer = vbox(10.0)
                    }

                }.also { box -> adaptedPane.content = box }

                this.content = adaptedPane
            }
        }.also { shadowRoot = it }
    }

    /**
     * Builds one collapsible card from a map keyed by name, type, text, desc and link; a missing
     * name or type shows up as the text "null" in the title.
     */
    internal fun buildLicenseCard(licenseData: Map<String, String>): CardPane = createCardPane(
        collapsible = true, spacing = 10.0, fillWidth = true,
        onHeaderClick = { e, header, content ->
            controller.toggleCard(e, header, content, animate = true)
        },
    ) { title, icon ->
        alignment = Pos.TOP_CENTER

        // #### Card Header

        val licenseName = licenseData["name"]
        val licenseType = licenseData["type"]
        val licenseText = licenseData["text"]
        val licenseDesc = licenseData["desc"]
        val licenseLink = licenseData["link"]

        (title.parent as Pane).applySize(height = FXSize(min = 28, max = 28))

        title.text = "$licenseName - $licenseType"
        title.isWrapText = false
        title.prefWidthProperty().bind(
            Bindings.createDoubleBinding(Callable {
                // Recomputed whenever the pane width changes, for example 500 gives 450, 1000
                // gives 550 (600 minus 50), and 2000 gives 1150, which is then capped at 950.
                val width = pane.width.let { if (it < 600.0) it else it * 0.6 }
                (width - 50).let {
                    if (it > 950.0) {
                        950.0
                    } else {
                        it
                    }
                }
            }, pane.widthProperty())
        )

        icon.styleClass.add("material-button")
        icon.styleClass.add("no-focus")
        icon.minHeight = 16.0
        icon.maxHeight = 16.0
        // The inline style sets the same 16 px limits again, and inline styles take priority over
        // stylesheet rules.
        icon.style = "-fx-min-height: 16.0; -fx-max-height: 16.0;"

        icon.graphic = createMaterialIcon(MaterialDesignC.CHEVRON_LEFT, 16)
        icon.translateY = 5.0

        // #### Card Content

        if (licenseDesc != null || licenseLink != null) {
            cardContentGrid(FXSize(min = 150.0, max = 200.0)) { _, _ ->
                maxWidth = Double.MAX_VALUE
                // Each label goes into the current row, and the value cell uses row++, so both
                // share a row. With both fields present the rows are 0 for the description, 1 for
                // the link and 2 for the separator; with only a link they are 0 and 1.
                var row = 0;

                // Description
                if (licenseDesc != null) {
                    add(0, row) {
                        Label().apply {
                            GridPane.setValignment(this, VPos.TOP)
                            text = "Description"
                            GridPane.setMargin(this, Insets(0.0, 0.0, 0.0, 20.0))
                        }
                    }

                    add(1, row++) {
                        Label().apply {
                            wrapping()
                            prefWidth = 325.0
                            text = licenseDesc
                            GridPane.setMargin(this, Insets(0.0, 20.0, 0.0, 0.0))
                        }
                    }
                }

                // Link
                if (licenseLink != null) {
                    add(0, row) {
                        Label().apply {
                            text = "Link"
                            GridPane.setMargin(this, Insets(0.0, 0.0, 0.0, 20.0))
                        }
                    }

                    add(1, row++) {
                        Hyperlink().apply {
                            text = licenseLink
                            action {
                                // The link text is also the address handed to the controller.
                                controller.openUrl(licenseLink)
                            }
                            GridPane.setMargin(this, Insets(0.0, 20.0, 0.0, 0.0))
                        }
                    }
                }

                add(0, row, 2) {
                    cardContentSeparator
                }
            }
        }

        // A missing text entry gives an empty label rather than "null".
        label(text = licenseText ?: "") {
            alignment = Pos.TOP_CENTER
            wrapping()
            style = "-fx-font-family: Monospaced; -fx-font-size: 12.0;"
            prefWidth = 325.0
            // Keeps the text 50 px narrower than the card column as the column resizes.
            cardsContainer?.let { maxWidthProperty().bind(it.widthProperty().subtract(50)) }
        }

        // Hidden and unmanaged, the receiver takes no layout space, so the card starts in the
        // collapsed state.
        this.isVisible = false
        this.isManaged = false

        title.parent.style = "-fx-background-radius: $defaultCardCSSBackgroundRadiusAll;"
    }

    /**
     * The page needs no parameters for init or build.
     */
    override val initParam: Any?
        get() = null
    override val buildParam: Any?
        get() = null

    /**
     * The flag is set before the controller starts, so it is already true during controller.init.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    /**
     * Ignores the parameter and returns the cached root after the first call.
     */
    override fun build(param: Any?) = getRoot()

    override fun initAndBuild(init: Any?, build: Any?) = super.initAndBuild(init, build)

    /**
     * Only the controller is released; the cached root stays in shadowRoot.
     */
    override fun dispose() {
        controller.dispose()
    }


    override var isInitiated: Boolean = false
}
