/*
 * Builds a full-window limitations view with a header bar and a vertically scrolling content area,
 * and passes its lifecycle calls to a lazily created LimitationsDialogController. The root tree is
 * built once, the first time it is read, and then cached, so every build call returns the same
 * nodes. init stores the reachability status and initialises the controller. build then records or
 * clears the network information and asks the controller to update with it. The title, scroll pane
 * and content pane are lateinit fields set while the tree is built, so they are only usable after
 * root has been read once.
 */
package ch.dorlavo.uxtest.ui.pages.performance.limits

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setPaddingRight
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.HeaderBar
import javafx.scene.layout.HeaderDragType
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.control.Label
import javafx.scene.paint.Color
import javafx.stage.StageStyle
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LimitationsDialog(private val closeHandler: (LimitationsDialog) -> Unit) : UIComponent<Any?, Any?>, Disposable {
    /**
     * Created on first access, which may be init, dispose or the back button; it receives this
     * dialog and the close handler.
     */
    private val controller: LimitationsDialogController by lazy {
        LimitationsDialogController(this, closeHandler)
    }

    /**
     * Cache for the built tree; null until root is first read.
     */
    private var shadowRoot: Pane? = null
    private lateinit var dialogHeader: HBox

    internal lateinit var dialogTitle: Label
    internal lateinit var scroll: PrettyScrollPane

    internal lateinit var contentPane: Pane

    override var isInitiated: Boolean = false

    override val initParam: Any? get() {
        return null
    }

    override val buildParam: Any? get() {
        return null
    }

    private val root: Pane
        get() {
            // Returning the cached tree ensures the content and the lateinit fields are created
            // only once.
            shadowRoot?.let { return it }
            return VBox(10.0).also { root ->
                val bgColor = if (!Theming.theme.isDark) Color.WHITE else Theming.colorHeaderBar
                val bgImg = if (!Theming.theme.isDark) "res/bit-raster2x20.png" else "res/bit-raster2x20_dark.png"

                root.style = "-fx-background-image: url('$bgImg'); -fx-background-color: ${bgColor.toCSSColor()};"
                createContent(root)
            }.also {
                shadowRoot = it
            }
        }

    override fun init(data: Any?) {
        // A safe cast: any data that is not a reachability status resets the field to null.
        reachabilityStatus = data as? ReachabilityCheck.Status
        isInitiated = true

        controller.init()
    }

    override fun dispose() {
        controller.dispose()
    }

    internal var reachabilityStatus: ReachabilityCheck.Status? = null
    internal var netInfo: NetworkInformationTask? = null

    /**
     * Reading root first ensures the tree and its lateinit fields exist before the controller
     * updates them; data of any other type changes nothing and just returns the tree.
     */
    override fun build(data: Any?) = root.also {
        when (data) {
            null -> {
                // The previous task is kept so the controller still receives it after the field is
                // cleared; a task set by an earlier build is passed once more and then forgotten.
                val oldNetInfo = netInfo

                netInfo = null
                controller.update(oldNetInfo, reachabilityStatus)
            }
            is NetworkInformationTask -> {
                netInfo = data
                controller.update(netInfo, reachabilityStatus)
            }
        }
    }

    private fun createContent(root: Pane) {
        root.hbox(5.0, Pos.CENTER_LEFT) {
            dialogHeader = this
            // Binding managed to visible lets the header be hidden without leaving its 40 px of
            // space behind.
            managedProperty().bind(visibleProperty())
            id = "header-bar"
            minHeight = 40.0
            maxHeight = 40.0
            setPaddingAll(5.0)
            mainDropShadow()

            // AppData is looked up through Koin
            val appData: AppData = object : KoinComponent {
                val value: AppData by inject()
            }.value
            val stage = appData.primaryStage
            // With a normal stage style, the back button, title and a growing spacer go straight
            // into the header; with an EXTENDED stage or no stage, they are placed inside a
            // HeaderBar so they sit beside the system window controls.
            if (stage != null && StageStyle.EXTENDED != stage.style) {
                leading()
                center()
            } else {

                var draggableArea: Node? = null
                with(children) {
                    add(HeaderBar().apply {
                        setHgrow(Priority.ALWAYS)

                        leading = HBox().apply {
                            alignment = Pos.CENTER_LEFT
                            leading()
                        }

                        center = HBox().apply {
                            alignment = Pos.CENTER_LEFT

                            center {
                                draggableArea = it
                            }
                        }

                        trailing = HBox().apply {
                            alignment = Pos.CENTER_LEFT
                        }
                    }.also {
                        // add padding to left and right to avoid overlap with system nodes
                        this@hbox.setPaddingLeft(it.leftSystemInset.width)
                        this@hbox.setPaddingRight(it.rightSystemInset.width)
                    })

                    // Checked again because this branch also runs when no primary stage is known.
                    stage?.let { HeaderBar.setPrefButtonHeight(it, 40.0) }
                }

                // mark the draggableArea as a DRAGGABLE_SUBTREE so all children inherit it
                draggableArea?.let { HeaderBar.setDragType(it, HeaderDragType.DRAGGABLE_SUBTREE) }
            }

        }

        root.children.add(PrettyScrollPane().apply {
            isFitToWidth = true
            isFitToHeight = true
            styleClass += "transparent-scroll-pane"
            setVgrow(Priority.ALWAYS)
            maxWidth = Double.MAX_VALUE
            scroll = this
            // No horizontal bar is needed, since the content is fitted to the viewport width.
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER

            // Container root
            content = ResponsiveContainer().apply {
                adjustScrollSpeed(scroll)

                styleClass += "transparent-pane"

                // The right padding shrinks from 10 to 2 only when the vertical bar is shown and
                // the container is collapsed. The listener fires only on changes, so the initial
                // padding is whatever ResponsiveContainer starts with.
                scroll.vBar.visibleProperty().addListener { _, _, n ->
                    padding = if (n && isCollapsed) Insets(2.0, 2.0, 2.0, 10.0) else Insets(2.0, 10.0, 2.0, 10.0)
                }

                // Main content box
                contentPane = VBox(10.0).apply {
                    setPaddingAll(2.0)
                    GridPane.setHalignment(this, HPos.CENTER)
                    alignment = Pos.TOP_CENTER

                    maxHeight = Double.MAX_VALUE
                    // Content is capped at 1000 px wide and centred through the GridPane
                    // horizontal alignment constraint.
                    maxWidth = 1000.0
                    setVgrow(Priority.ALWAYS)
                }

                content = contentPane
            }
        })
    }

    /**
     * Adds a region that takes all spare width, pushing any later nodes to the right, and passes
     * it to the callback so the HeaderBar path can mark it as the drag area.
     */
    private fun HBox.center(setDraggableArea: (Node) -> Unit = {}) = apply {
        region {
            setHgrow(Priority.ALWAYS)

            setDraggableArea(this)
        }
    }

    /**
     * Adds a back button that asks the controller to close, a 5 px gap, and the title label, which
     * is stored in dialogTitle; it is called once per header build on either path.
     */
    private fun HBox.leading() {
        stackpane {
            alignment = Pos.CENTER
            minWidth = 50.0

            materialButton(MaterialDesignA.ARROW_LEFT) {
                styleClass += "header"
                action {
                    controller.close()
                }
            }
        }

        region {
            minWidth = 5.0
        }

        dialogTitle = label("Limitations") {
            id = "label-title"
            styleClass.add("material-button")
            styleClass.add("no-focus")
            alignment = Pos.CENTER
            maxWidth = Double.MAX_VALUE
        }
    }

}
