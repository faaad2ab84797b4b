/*
 * Builds the main window's JavaFX node tree once and caches it. The tree is a stack holding a
 * bordered layout, with the menu on the left, the header bar on top, and a center column. That
 * column has a sticky message area above a content pane that grows to fill the space. Each node is
 * stored in a lateinit field while the tree is built, so those fields can only be read after build
 * has run. Initialisation and disposal are handed to a controller that is created lazily.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.widgetDropShadow
import ch.dorlavo.library.desktop.core.ui.components.FluidBackground
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.beans.binding.Bindings
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage

class Root(val stage: Stage) : UIComponent<Any?, Any?>, Disposable {

    /**
     * Created on first use by init, dispose or getCurrentUI, and given this Root.
     */
    private val controller by lazy { RootController(this) }

    /**
     * Stays null until root is first read, then holds the built tree.
     */
    private var shadowRoot: Pane? = null
    /**
     * Reading this or the other lateinit fields before build throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var stack: StackPane
    internal lateinit var background: Region
    internal lateinit var container: BorderPane
    internal lateinit var menuUI: Menu
    internal lateinit var menu: Pane
    internal lateinit var headerBarUI: HeaderBar
    private lateinit var headerBar: Pane
    internal lateinit var stickyMessageContent: VBox
    internal lateinit var content: StackPane

    private val root: Pane
        get() {
            // Returning the cached tree means repeated builds give the same nodes, and the fields
            // are not reassigned.
            shadowRoot?.let { return it }
            return StackPane().apply {
                stack = this

                // this@Root targets the Root field, not the StackPane's own background property.
                this@Root.background = FluidBackground.Themes.DORLAVO_BRANDING_COLORS.build(30.0)

                children += BorderPane().apply {
                    container = this
                    styleClass += "main-root"

                    menuUI = Menu()
                    menu = menuUI.initAndBuild()
                    left = StackPane(menu)

                    headerBarUI = HeaderBar(stage)
                    headerBar = headerBarUI.initAndBuild()
                    top = headerBar

                    center = VBox(10.0).apply {
                        setPaddingAll(2.0)
                        alignment = Pos.TOP_CENTER
                        children.addAll(
                            VBox(10.0).apply {
                                styleClass += "sticky-message-container"
                                stickyMessageContent = this

                                // Insets(-2.0) makes the fill reach 2 pixels beyond the box on
                                // every side.
                                background = Background(
                                    BackgroundFill(Theming.colorHeaderBarLight, CornerRadii(0.0), Insets(-2.0))
                                )
                                maxHeight = Double.MAX_VALUE
                                alignment = Pos.CENTER_LEFT
                                setPaddingAll(10.0)

                                widgetDropShadow()

                                // Only shown and laid out while it holds messages
                                managedProperty().bind(visibleProperty())
                                visibleWhen(Bindings.isNotEmpty(children))
                            },
                            StackPane().apply {
                                content = this
                                // Lets the content pane take all vertical space the sticky area
                                // leaves.
                                setVgrow(Priority.ALWAYS)
                            }
                        )
                    }
                }
            }.also {
                shadowRoot = it
            }
        }

    override fun init(param: Any?) {
        // Set before the controller's init runs.
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    /**
     * The param is ignored, and every call returns the cached tree.
     */
    override fun build(param: Any?): Pane = root

    override val buildParam: Any?
        get() = null

    /**
     * If init never ran, this creates the controller just to dispose it.
     */
    override fun dispose() {
        controller.dispose()
    }

    /**
     * Reading this also creates the controller if it does not exist yet.
     */
    internal fun getCurrentUI() = controller.currentUI
    override var isInitiated: Boolean = false
}
