/*
 * Builds the body of a reachability dialog as a JavaFX tree: an empty content box, then a grid
 * showing the current server and a filter row of toggle buttons above a fixed-height server list.
 * The tree is built once, when build first runs, and assigns every lateinit node field along the
 * way, so reading those fields before that call throws UninitializedPropertyAccessException. A
 * controller, created lazily with a reference back to this view, is initialised once and then
 * updated on every init call. The same controller also serves as the dialog's action handler and
 * receives dispose.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.ui.DefaultDialog
import ch.dorlavo.uxtest.ui.pages.settings.SettingsHelper
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

/**
 * Holds the reachability status pair as a var, so it can be replaced after construction, together
 * with the measurement service and the multi-measurement flag.
 */
internal class ReachabilityDialogUI(
    var status: Pair<ReachabilityCheck.IPCheckStatus, ReachabilityCheck.Status>,
    val service: MeasurementService<*>,
    val isMultiMeasurement: Boolean
): UIComponent<Any?, Any?>, Disposable {

    /**
     * The controller is created on first access, not during construction, so it receives a view
     * whose constructor has already finished.
     */
    private val controller: ReachabilityDialogUIController by lazy {
        ReachabilityDialogUIController(this)
    }

    /**
     * The cast requires the controller to implement DefaultDialog.OnActionHandler; otherwise
     * reading this property throws ClassCastException.
     */
    val onActionHandler: DefaultDialog.OnActionHandler
        get() = controller as DefaultDialog.OnActionHandler

    /**
     * If the controller was never accessed, this call creates it only so that it can be disposed.
     */
    override fun dispose() {
        controller.dispose()
    }

    // view components

    lateinit var contentBox: VBox
    /**
     * All these nodes are assigned only inside getRoot's first run.
     */
    lateinit var serverGrid: GridPane
    lateinit var labelCurrentServer: Label
    lateinit var selectedServerLabel: Label
    lateinit var paneFilter: Pane
    lateinit var ipStackText: Label
    lateinit var toggleGroupIpStack: ToggleGroup
    lateinit var ipStackDefault: ToggleButton
    lateinit var ipStackIPv4: ToggleButton
    lateinit var ipStackIPv6: ToggleButton
    lateinit var ipStackDual: ToggleButton
    lateinit var ipStackFirewall: ToggleButton
    lateinit var ipStackSpecial: ToggleButton
    lateinit var ipStackAll: ToggleButton
    lateinit var serverListView: PrettyListView<HSIServer>

    private var shadowRoot: Pane? = null
    /**
     * The first call builds and caches the tree, and every later call returns that same pane.
     */
    private fun getRoot(): Pane {
        if (shadowRoot == null) {
            shadowRoot = VBox().apply {
                maxHeight = Double.MAX_VALUE
                alignment = Pos.TOP_LEFT
                // Both spacer regions share spare height equally, so the spare space is split
                // above the content box and between it and the server grid.
                region {
                    vgrow = Priority.SOMETIMES
                }
                contentBox = vbox {

                }

                region {
                    vgrow = Priority.SOMETIMES
                }
                // Binding managed to visible makes a hidden grid give up its layout space instead
                // of leaving a gap.
                serverGrid = cardContentGrid(FXSize(170.0, null, 190.0)) { widthCol0, _ ->

                    managedProperty().bind(visibleProperty())

                    // Row is read before it is incremented, so the separator lands in row 0, the
                    // current-server row in row 1 and the filter box in row 2.
                    var row = 0
                    add(0, row++, 2) { cardContentSeparator }
                    labelCurrentServer = Label("Current Server")
                        .wrapping(widthCol0, textAlignment = TextAlignment.LEFT) as Label
                    HBox().apply {
                        alignment = Pos.CENTER_LEFT
                        selectedServerLabel = label {
                            wrapping(FXSize(null, 50, Double.MAX_VALUE), textAlignment = TextAlignment.LEFT)
                            alignment = Pos.CENTER_LEFT
                            hgrow = Priority.ALWAYS
                        }
                    }.also {
                        // The label goes in column 0 and the HBox holding the selected-server
                        // label in column 1.
                        addRow(row++,labelCurrentServer,it)
                    }
                    add(0,row,2){
                        VBox().apply {
                            // The nested grid reuses the outer grid's first-column width, so the
                            // Filter label lines up with the Current Server label.
                            paneFilter = cardContentGrid(widthCol0) { width0, _ ->
                                var xrow = 0
                                add(0, xrow++, 2) {cardContentSeparator }
                                ipStackText = Label("Filter")
                                    .wrapping(width0, textAlignment = TextAlignment.LEFT) as Label
                                HBox().apply {
                                    // The toggle group makes the filter buttons mutually
                                    // exclusive, and the left and right style classes mark the two
                                    // end buttons of the row.
                                    toggleGroupIpStack = togglegroup {
                                        ipStackDefault = togglebutton("ISPs") {
                                            styleClass.add("left")
                                        }
                                        ipStackIPv4 = togglebutton("IPv4")
                                        ipStackIPv6 = togglebutton("IPv6")
                                        ipStackDual = togglebutton("Dual-Stack")
                                        ipStackFirewall = togglebutton("Firewall")
                                        // Special starts hidden and unmanaged, so it takes no room
                                        // in the row until it is made visible.
                                        ipStackSpecial = togglebutton("Special"){
                                            managedProperty().bind(visibleProperty())
                                            isVisible = false
                                        }
                                        ipStackAll = togglebutton("All Servers"){
                                            styleClass.add("right")
                                        }
                                    }
                                }.also {
                                    addRow(xrow++,ipStackText, it)
                                }
                                add(0,xrow,2){
                                    PrettyListView<HSIServer>().apply {
                                        serverListView = this
                                        addClass("reference-system")
                                        // Equal minimum and maximum heights fix the list at 125
                                        // pixels whatever the dialog size.
                                        minHeight = 125.0
                                        maxHeight = 125.0
                                        setCellFactory(SettingsHelper.HSIServerCellFactory())
                                    }
                                }

                            }
                        }
                    }

                }

            }
        }
        // The field cannot be null here, because the branch above assigns it whenever it was null.
        return shadowRoot!!
    }

    override var isInitiated: Boolean = false

    private var shadowInitParam: Any? = null
    /**
     * Outside code can only read this value, which is the backing field that init writes.
     */
    override val initParam: Any? by this::shadowInitParam

    /**
     * The controller's init runs only on the first call, while update runs on every call after the
     * new parameter is stored, so update sees the current initParam.
     */
    override fun init(param: Any?) {
        if (!isInitiated){
            isInitiated = true
            controller.init()
        }
        shadowInitParam = param
        controller.update()
    }

    private var shadowBuildParam: Any? = null
    override val buildParam: Any? by this::shadowBuildParam

    /**
     * The parameter is recorded, but it has no effect on the root, which stays cached after the
     * first build.
     */
    override fun build(param: Any?): Pane {
        shadowBuildParam = param
        return getRoot()
    }
    /**
     * Starts null and stays null until it is assigned from outside this class.
     */
    var dialog: DefaultDialog<Any?, Any?, Any?>? = null
}
