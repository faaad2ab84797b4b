/*
 * Builds a bottom-right overlay: a vertically scrolling column of chips stacked above a floating
 * filter button. The node tree is created on the first build call and then cached, and that build
 * is what assigns scroll and chipBox. Lifecycle calls and the button's click are passed to
 * FilterFABController, which receives this instance and so can reach the internal members.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.fx.addFAB
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.beans.property.ObjectProperty
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ScrollPane
import javafx.scene.input.MouseEvent
import javafx.scene.input.TouchEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.kordamp.ikonli.materialdesign2.MaterialDesignF

class FilterFAB(
    internal val filterFor: MeasurementType,
    internal var isDeleteDialog: Boolean = false,
    internal val externalFilterHolder: ObjectProperty<FilterParameters>? = null
) : UIComponent<Any?, Any?>, Disposable  {

    /**
     * Lazy, so the controller is only created by the first of dispose, init or a filter button
     * click.
     */
    private val controller by lazy { FilterFABController(this) }

    private var shadowRoot: Pane? = null

    /**
     * Assigned only inside the root getter; reading it before build has run throws, as for any
     * uninitialized lateinit property.
     */
    internal lateinit var scroll: ScrollPane

    internal lateinit var chipBox: VBox

    private lateinit var filterFab: Button

    // Built once on first access and cached in shadowRoot
    private val root: Pane
        get() {
            // Returning the cached node means repeated build calls add no second set of children,
            // event filters or click handlers.
            if (shadowRoot != null) return shadowRoot!!
            val rootNode = VBox(12.0).apply {
                alignment = Pos.BOTTOM_RIGHT
            }
            val chipScrollPane = PrettyScrollPane().apply {
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
                // With fit-to-width and no horizontal bar, the chip column stretches to the
                // viewport width and only scrolls vertically.
                hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            }
            scroll = chipScrollPane
            rootNode.children += chipScrollPane

            val chipPane = VBox(12.0).apply {
                StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
                alignment = Pos.BOTTOM_RIGHT
                maxWidth = Double.MAX_VALUE
            }
            chipBox = chipPane

            chipPane.adjustScrollSpeed(chipScrollPane)

            // Consume mouse and touch events targeted at chipPane itself
            val mHandler = EventHandler<MouseEvent> { event ->
                if (event.target == chipPane) {
                    // A press on a chip has the chip or one of its children as target, so it is
                    // not consumed; only events on the box's empty area are.
                    event.consume()
                }
            }
            chipPane.addEventFilter(MouseEvent.MOUSE_CLICKED, mHandler)
            chipPane.addEventFilter(MouseEvent.MOUSE_PRESSED, mHandler)
            chipPane.addEventFilter(MouseEvent.MOUSE_RELEASED, mHandler)

            val tHandler = EventHandler<TouchEvent> { event ->
                if (event.target == chipPane) {
                    event.consume()
                }
            }
            chipPane.addEventFilter(TouchEvent.TOUCH_PRESSED, tHandler)
            chipPane.addEventFilter(TouchEvent.TOUCH_RELEASED, tHandler)

            chipScrollPane.content = chipPane

            val fab = rootNode.addFAB(MaterialDesignF.FILTER_VARIANT).apply {
                id = "filterFab"
            }
            filterFab = fab
            StackPane.setAlignment(fab, Pos.BOTTOM_RIGHT)
            // Because of the clickCount check, the second event of a double click, which carries a
            // count of 2, does not call showFilter again.
            fab.onMouseClicked = EventHandler { event ->
                if (event.clickCount == 1) controller.showFilter()
            }
            shadowRoot = rootNode
            return rootNode
        }

    override fun dispose() {
       controller.dispose()
    }

    override var isInitiated: Boolean = false

    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    override fun build(param: Any?): Pane = root

    override val buildParam: Any?
        get() = null
}
