/*
 * Builds a card with a network diagram above a two-row address table, and hands updates and
 * teardown to an OverviewCardController. The first read of root builds the whole node tree once
 * and caches it. While building, it assigns every lateinit field below, which is how the
 * controller (constructed with this) can reach the nodes. Reading any of those fields before build
 * has run throws UninitializedPropertyAccessException. init and dispose only forward to the
 * controller, which is constructed lazily on the first of those calls.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.constraintsForColumn
import ch.dorlavo.library.desktop.core.fx.imageview
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.row
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.ui.root.Root

import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle

import org.kordamp.ikonli.materialdesign2.MaterialDesignS

/**
 * The bounds tie the service and the state to the same PHASE type; measurement is internal, so the
 * controller and other code in the module can read it.
 */
class OverviewCard<PHASE : MeasurementPhase, SERVICE : MeasurementService<PHASE>, STATE : MeasurementState<PHASE>>(
    internal val measurement: SERVICE
) : UIComponent<Any?, Any?>, Disposable {

    companion object {
        /**
         * Initial text of every address label and of the server hostname, shown until something
         * replaces it.
         */
        private const val NOTSET = "-"
    }

    /**
     * Lazy, so the controller is constructed on the first init or dispose; calling dispose before
     * init still constructs it, then disposes it.
     */
    private val controller: OverviewCardController<PHASE, SERVICE, STATE> by lazy {
        OverviewCardController(
            this
        )
    }

    private var shadowRoot: Pane? = null
    private val root: Pane
        get() {
            // Builds only when nothing is cached; later reads return the same Pane.
            shadowRoot ?: run {
                // The builder's second parameter is unused; the block configures the card node
                // itself.
                createCardPane { title, _ ->
                    addClass("overview-card")

                    title.text = "Overview"
                    maxWidth = Double.MAX_VALUE
                    cardContentGrid(
                        FXSize(min = 150.0, max = 200.0)
                    ) { _, _ ->
                        maxWidth = Double.MAX_VALUE
                        add(0, 0, 2, 1) {
                            // container
                            Pane().apply {
                                // Must be assigned first, because the server, router, lan and wan
                                // bindings below read content.widthProperty() and would throw on
                                // an unset lateinit.
                                content = this
                                minHeight = 100.0
                                // client
                                imageview {
                                    // Assigned before the later nodes, since their y and label
                                    // positions bind to clientImage. It has no fitWidth, so its
                                    // drawn size equals image.width and image.height, which those
                                    // bindings use.
                                    clientImage = this
                                    isPreserveRatio = true
                                    image =
                                        Image(Root::class.java.getResourceAsStream("/ch/dorlavo/performanceapplet/fx/res/PC.png"))
                                    x = 0.0
                                    y = 20.0
                                }
                                // server
                                imageview {
                                    serverImage = this
                                    isPreserveRatio = true
                                    image =
                                        Image(Root::class.java.getResourceAsStream("/ch/dorlavo/performanceapplet/fx/res/Server.png"))
                                    // Keeps the server image pinned to the right edge; at a
                                    // content width of 500 its x is 400.
                                    xProperty().bind(content.widthProperty().subtract(100.0))
                                    y = -2.0
                                }
                                // router
                                imageview {
                                    routerImage = this
                                    fitWidth = 65.0
                                    isPreserveRatio = true
                                    image =
                                        Image(Root::class.java.getResourceAsStream("/ch/dorlavo/performanceapplet/fx/res/Router_ohneWLAN.png"))
                                    // Places the router slightly left of centre: at width 500, 250
                                    // - 30 gives x = 220.
                                    xProperty().bind(content.widthProperty().divide(2).subtract(content.widthProperty().multiply(0.06)))
                                    // Aligns the router with the lower part of the client image:
                                    // with client y = 20 and image height h, y = h - 43.
                                    yProperty().bind(clientImage.yProperty().add(clientImage.image.heightProperty().subtract(63.0)))
                                }
                                // lan
                                imageview {
                                    lanImage = this
                                    fitWidth = 45.0
                                    isPreserveRatio = true
                                    image =
                                        Image(Root::class.java.getResourceAsStream("/ch/dorlavo/performanceapplet/fx/res/Heimnetz_neu.png"))
                                    // At width 500 the LAN icon sits at x = 125.
                                    xProperty().bind(content.widthProperty().divide(4))
                                    yProperty().bind(clientImage.yProperty().add(clientImage.image.heightProperty().subtract(60.0)))
                                }
                                // wan
                                imageview {
                                    wanImage = this
                                    fitWidth = 40.0
                                    isPreserveRatio = true
                                    image =
                                        Image(Root::class.java.getResourceAsStream("/ch/dorlavo/performanceapplet/fx/res/Internet_wan_k.png"))
                                    // At width 500 the WAN icon sits at 400 - 40 = 360.
                                    xProperty().bind(content.widthProperty().multiply(0.8).subtract(40.0))
                                    yProperty().bind(clientImage.yProperty().add(clientImage.image.heightProperty().subtract(62.0)))
                                }
                                // satellite-conn
                                imageview {
                                    satelliteConnection = this
                                    fitWidth = 100.0
                                    // Starts hidden; nothing in this file shows it.
                                    isVisible = false
                                    image =
                                        Image(Root::class.java.getResourceAsStream("/ch/dorlavo/performanceapplet/fx/res/sat_conn.png"))
                                    // Starts where the router's fitted width ends, so it must be
                                    // created after routerImage is assigned.
                                    xProperty().bind(routerImage.xProperty().add(routerImage.fitWidthProperty()))
                                    y = 20.0
                                }

                                // measurement download text
                                label {
                                    id = "client-speed"
                                    clientSpeedLabel = this
                                    text = "3.1415G"
                                    // Both speed labels start hidden; nothing in this file makes
                                    // them visible.
                                    isVisible = false
                                    style = "-fx-font-weight: bold"
                                    // A negative inset makes the white fill reach one pixel past
                                    // the label's bounds.
                                    background = Background(
                                        BackgroundFill(
                                            Color.WHITE,
                                            CornerRadii(3.0),
                                            Insets(-1.0)
                                        )
                                    )
                                    // Places the label near the client image's lower right corner:
                                    // with client x = 0 and image width w, x = w - 12.
                                    layoutXProperty().bind(clientImage.xProperty().add(clientImage.image.widthProperty().subtract(12.0)))
                                    layoutYProperty().bind(clientImage.yProperty().add(clientImage.image.heightProperty().subtract(38.0)))
                                }
                                label {
                                    id = "server-speed"
                                    serverSpeedLabel = this
                                    text = "100G"
                                    isVisible = false
                                    style = "-fx-font-weight: bold"
                                    background = Background(
                                        BackgroundFill(
                                            Color.WHITE,
                                            CornerRadii(3.0),
                                            Insets(-1.0)
                                        )
                                    )
                                    // Uses the label's own width, so longer text moves it further
                                    // left. With server x 400, image width 80 and label width 30:
                                    // 400 + 40 - 60 - 4 = 376.
                                    layoutXProperty().bind(
                                        serverImage.xProperty().add(
                                            serverImage.image.widthProperty().divide(2.0).subtract(widthProperty().multiply(2.0)).subtract(4.0)
                                        )
                                    )
                                    layoutYProperty().bind(
                                        serverImage.yProperty().add(serverImage.image.heightProperty().subtract(30.0))
                                    )
                                }

                                vpnStack = stackpane { // vpn?
                                    id = "vpn-stack"
                                    isVisible = false
                                    managedProperty().bind(visibleProperty()) // do not recalculate layout if not visible
                                    alignment = Pos.CENTER

                                    // A white shield sits behind a coloured shield-key icon, both
                                    // centred, so the key is drawn on a backing shape.
                                    val bg =
                                        createMaterialIcon(MaterialDesignS.SHIELD, 22, Color.WHITE)
                                    val fg =
                                        createMaterialIcon(
                                            MaterialDesignS.SHIELD_KEY,
                                            24,
                                            Theming.colorPerformance
                                        )
                                    StackPane.setAlignment(bg, Pos.CENTER)
                                    StackPane.setAlignment(fg, Pos.CENTER)
                                    children.addAll(bg, fg)

                                    // On each theme value: dark gives a white shield behind
                                    // colorPerformanceDark, any other theme gives colorText behind
                                    // colorPerformance.
                                    Theming.themeProperty.subscribeCompat {
                                        bg.fill = if (it.isDark()) Color.WHITE else Theming.colorText
                                        fg.fill =
                                            if (it.isDark()) Theming.colorPerformanceDark else Theming.colorPerformance
                                    }

                                    // Sits above the client image's right edge, 75 pixels up from
                                    // its bottom.
                                    layoutXProperty().bind(clientImage.xProperty().add(clientImage.image.widthProperty().subtract(15.0)))
                                    layoutYProperty().bind(clientImage.yProperty().add(clientImage.image.heightProperty().subtract(75.0)))
                                }

                                // Draws the thin cable line from the client to the server.
                                Rectangle().apply {
                                    strokeWidth = 0.5
                                    stroke = Color.BLACK
                                    fill = Color.WHITE
                                    // With server x 400 and client image width 120, the width is
                                    // 400 - 50 = 350.
                                    widthProperty().bind(
                                        serverImage.xProperty().subtract(clientImage.image.widthProperty().subtract(70.0))
                                    )
                                    height = 4.0
                                    // Starts 55 pixels left of the client image's right edge, so
                                    // at width 120 x = 65.
                                    xProperty().bind(clientImage.xProperty().add(clientImage.image.widthProperty().subtract(55)))
                                    yProperty().bind(clientImage.yProperty().add(clientImage.image.heightProperty().subtract(20)))
                                }.also {
                                    children.add(it)
                                    // Moves the line to the front of the children list, so it is
                                    // drawn first and the icons cover it.
                                    it.toBack()
                                }
                            }
                        }

                        // network information
                        add(0, 1, 2, 1) {
                            GridPane().apply {
                                addClass("overview-info-table")
                                hgap = 10.0
                                // The table follows the diagram's width, so its percent columns
                                // scale with the card.
                                prefWidthProperty().bind(content.widthProperty())

                                // The null-safe calls skip any column without constraints; the
                                // four percentages add up to 100.
                                constraintsForColumn(0)?.percentWidth = 29.0
                                constraintsForColumn(1)?.percentWidth = 19.0
                                constraintsForColumn(2)?.percentWidth = 27.0
                                constraintsForColumn(3)?.percentWidth = 25.0

                                // The first row holds titles, except the last cell, which shows
                                // the server hostname.
                                row {
                                    clientTitle = label { text = "Client LAN" }
                                    // The second and fourth columns are right-aligned, in both
                                    // rows.
                                    routerLANTitle = label { GridPane.setHalignment(this, HPos.RIGHT); text = "Router LAN" }
                                    routerWANTitle = label { text = "Router WAN" }
                                    serverHostname = label { GridPane.setHalignment(this, HPos.RIGHT); text = NOTSET }
                                }
                                // The second row holds the addresses under each title.
                                row {
                                    clientIPAddress = label { text = NOTSET }
                                    routerLANIPAddress = label { GridPane.setHalignment(this, HPos.RIGHT); text = NOTSET }
                                    routerWANIPAddress = label { text = NOTSET }
                                    serverIPAddress = label { GridPane.setHalignment(this, HPos.RIGHT); text = NOTSET }
                                }
                            }
                        }
                    }
                }.also {
                    // Both are stored only after the builder returns; shadowRoot holds the card
                    // node, not the CardPane.
                    cardPane = it
                    shadowRoot = it.card
                }

            }

            // Not null here, since the block above has assigned shadowRoot.
            return shadowRoot!!
        }

    /**
     * Assigned in the build's final step; reading it earlier throws.
     */
    internal lateinit var cardPane: CardPane
    /**
     * The diagram pane; its width drives the horizontal bindings of the icons.
     */
    internal lateinit var content: Pane

    // client
    internal lateinit var clientImage: ImageView
    internal lateinit var clientTitle: Label
    internal lateinit var clientIPAddress: Label
    // router
    internal lateinit var routerImage: ImageView
    internal lateinit var routerLANTitle: Label
    internal lateinit var routerLANIPAddress: Label
    internal lateinit var routerWANTitle: Label
    internal lateinit var routerWANIPAddress: Label
    // satellite-conn
    internal lateinit var satelliteConnection: ImageView
    // server
    internal lateinit var serverImage: ImageView
    internal lateinit var serverHostname: Label
    internal lateinit var serverIPAddress: Label
    // other
    internal lateinit var wanImage: ImageView
    internal lateinit var lanImage: ImageView
    internal lateinit var clientSpeedLabel: Label
    internal lateinit var serverSpeedLabel: Label
    internal lateinit var vpnStack: StackPane

    /**
     * Set only by init; dispose does not reset it.
     */
    override var isInitiated = false

    /**
     * Marks the component as initiated before the controller's init runs.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    /**
     * The param is ignored; the first call builds the tree and every later call returns the cached
     * Pane.
     */
    override fun build(param: Any?): Pane = root

    /**
     * Only the controller is disposed; the cached node tree and the theme subscription are left as
     * they are.
     */
    override fun dispose() {
        controller.dispose()
    }


}
