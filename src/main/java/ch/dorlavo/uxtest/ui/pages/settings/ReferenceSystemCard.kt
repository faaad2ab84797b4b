/*
 * Builds a settings card for picking a reference server: a manual or automatic selection toggle, a
 * label for the current server, a row of filter toggles and a list of HSIServer entries, all
 * stacked over a waiting box with an icon and a message. The node tree is built once, on the first
 * build call, and cached. Every lifecycle call, plus the help button, is passed to a lazily
 * created ReferenceSystemCardController that gets this card and works on its internal node fields.
 * Those fields are lateinit and set only inside buildContent, so reading them before build has run
 * throws.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.margin
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.text.TextAlignment

class ReferenceSystemCard :
    UIComponent<Any?, Any?>,
    Disposable,
    Reinitializable,
    OnChangePage {
        
    /**
     * Created on first use rather than at construction, and handed this card so it can reach the
     * internal node fields.
     */
    private val controller by lazy { ReferenceSystemCardController(this) }

    private var shadowRoot: Pane? = null
    /**
     * The first call builds the content and stores it. Later calls return the same Pane, so the
     * lateinit fields are never reassigned to new nodes.
     */
    private fun getRoot(): Pane = shadowRoot ?: buildContent().also { shadowRoot = it }

    /**
     * Each of these is assigned while buildContent runs. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane
    internal lateinit var cardTitle: Label
    internal lateinit var serverStack: StackPane
    internal lateinit var serverGrid: GridPane
    internal lateinit var labelServer: Label
    internal lateinit var paneFilter: Pane
    internal lateinit var toggleGroupAutoselect: ToggleGroup
    internal lateinit var toggleAutoselectOn: ToggleButton
    internal lateinit var toggleAutoselectOff: ToggleButton
    internal lateinit var labelCurrentServer: Label
    internal lateinit var selectedServerLabel: Label
    internal lateinit var ipStackText: Label
    internal lateinit var toggleGroupIpStack: ToggleGroup
    internal lateinit var ipStackDefault: ToggleButton
    internal lateinit var ipStackIPv4: ToggleButton
    internal lateinit var ipStackIPv6: ToggleButton
    internal lateinit var ipStackDual: ToggleButton
    internal lateinit var ipStackFirewall: ToggleButton
    internal lateinit var ipStackSpecial: ToggleButton
    internal lateinit var ipStackAll: ToggleButton
    internal lateinit var serverListView: PrettyListView<HSIServer>
    internal lateinit var waitingBox: VBox
    internal lateinit var waitingIcon: DorlavoIcon
    internal lateinit var waitingMessage: Label

    override var isInitiated: Boolean = false

    /**
     * Holds no state of its own. Both get and set go to the controller.
     */
    internal var autoServerSelection: Boolean
        get() = controller.autoServerSelection
        set(value) {
            controller.autoServerSelection = value
        }

    private fun buildContent(): Pane =
        createCardPane(
            title = "Reference System",
            icon = createHelpButton { controller.showHelpServer() }) { title, _ ->
            cardTitle = title
            (title.parent as Pane).applySize(height = FXSize(28, max = 28))
            // The stack overlays the server grid and the waiting box. The grid starts disabled and
            // fully transparent, so only the waiting box shows at first.
            serverStack = stackpane {
                // The height is pinned at 200, since pref and max are the same.
                serverGrid = cardContentGrid(FXSize(200.0, max = 200.0)) { widthCol0, _ ->
                    addServerSelection(this, widthCol0)
                }.apply {
                    isDisable = true
                    opacity = 0.0
                }
                waitingBox = vbox {
                    // The progress colour comes from the CSS looked-up colour
                    // -new-color-performance.
                    style = "-fx-progress-color: -new-color-performance;"
                    minHeight = 110.0
                    alignment = Pos.CENTER
                    children.add(
                        DorlavoIcon(4).apply {
                            waitingIcon = this
                            // Scales the icon to 8% of its size on both axes.
                            iconScaleX = 0.08
                            iconScaleY = 0.08
                        }
                    )
                    waitingMessage = label {
                        margin = Insets(25.0, 0.0, 0.0, 0.0)
                    }
                }
            }
        }.let {
            // Keeps the whole CardPane for the controller but returns only its card node as the
            // root. The cast throws if that node is not a Pane.
            cardPane = it
            it.card as Pane
        }

    /**
     * Fills three grid rows. Row 0 holds the selection toggles, row 1 the current server, and row
     * 2 the filter sub-grid spanning both columns.
     */
    private fun addServerSelection(grid: GridPane, widthCol0: FXSize? = null) {
        var row = 0
        // The wrapping result is cast back to Label. It is stored as a Label field and placed in
        // the grid row.
        labelServer = Label("System Selection").wrapping(widthCol0, textAlignment = TextAlignment.LEFT) as Label
        val optionBox1 = HBox().apply {
            alignment = Pos.CENTER_LEFT
            toggleGroupAutoselect = togglegroup {
                // The button labelled Manual goes into toggleAutoselectOn and the one labelled
                // Automatic into toggleAutoselectOff. The left and right style classes mark the
                // two ends of the toggle row.
                toggleAutoselectOn = togglebutton("Manual") {
                    styleClass.add("left")
                }
                toggleAutoselectOff = togglebutton("Automatic") {
                    styleClass.add("right")
                }
            }
        }
        // The post-increment uses 0 for this row, then 1 for the next, which leaves row at 2 for
        // the filter block.
        grid.addRow(
            row++,
            labelServer,
            optionBox1
        )

        labelCurrentServer = Label("Current Server").wrapping(widthCol0, textAlignment = TextAlignment.LEFT) as Label
        val optionBox2 = HBox().apply {
            alignment = Pos.CENTER_LEFT
            selectedServerLabel = label {
                // The preferred width is 50 and the max width is unbounded, so the label can
                // stretch with the HBox.
                wrapping(
                    FXSize(pref = 50, max = Double.MAX_VALUE),
                    FXSize(18, 18, Double.NEGATIVE_INFINITY),
                    TextAlignment.LEFT
                )
                alignment = Pos.CENTER_LEFT
                // Lets the label take all spare width in optionBox2.
                hgrow = Priority.ALWAYS
            }
        }
        grid.addRow(
            row++,
            labelCurrentServer,
            optionBox2,
        )

        // Places the VBox at column 0, row 2, spanning 2 columns.
        grid.add(0, row, 2) {
            VBox().apply {
                paneFilter = cardContentGrid(widthCol0) { width0, _ ->
                    var irow = 0
                    // The separator takes inner row 0 across both columns. The filter toggles then
                    // go in row 1 and the list in row 2.
                    this.add(0, irow++, 2) {
                        cardContentSeparator
                    }
                    ipStackText = Label("Filter").wrapping(width0, textAlignment = TextAlignment.LEFT) as Label
                    val contentBox = HBox().apply {
                        toggleGroupIpStack = togglegroup {
                            ipStackDefault = togglebutton("ISPs") {
                                styleClass.add("left")
                            }
                            ipStackIPv4 = togglebutton("IPv4")
                            ipStackIPv6 = togglebutton("IPv6")
                            ipStackDual = togglebutton("Dual-Stack")
                            ipStackFirewall = togglebutton("Firewall")
                            ipStackSpecial = togglebutton("Special") {
                                // takes no layout space while hidden
                                managedProperty().bind(this.visibleProperty())
                                // Hidden at start. Because managed is bound to visible, it leaves
                                // no gap until it is shown.
                                isVisible = false
                            }
                            ipStackAll = togglebutton("All Servers") {
                                styleClass.add("right")
                            }
                        }
                    }
                    addRow(irow++, ipStackText, contentBox)
                    // After the two increments, irow is 2, so the list sits in column 1 beside the
                    // filter label column.
                    add(1, irow) {
                        PrettyListView<HSIServer>().apply {
                            serverListView = this
                            addClass("reference-system")
                            // Equal min and max heights fix the list at 125 pixels.
                            minHeight = 125.0
                            maxHeight = 125.0
                            cellFactory = SettingsHelper.HSIServerCellFactory()
                        }
                    }
                }
            }
        }
    }

    override fun init(param: Any?) {
        // The flag is set before delegating, so it reads true even if controller.init throws.
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    /**
     * The param is ignored. Every call returns the same cached root.
     */
    override fun build(param: Any?): Pane {
        return getRoot()
    }

    override val buildParam: Any?
        get() = null

    override fun dispose() {
        controller.dispose()
    }

    override fun reinit() {
        controller.reinit()
    }

    /**
     * Returns whatever the controller decides.
     */
    override fun onChangePage(): Boolean =
        controller.onChangePage()

}
