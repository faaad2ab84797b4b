/*
 * Builds the results page for one measurement type: a padded StackPane holding a responsive grid
 * with the result list card and a detail pane, plus a floating filter button pinned bottom-right.
 * A controller picked by type supplies the list view, the detail node, result loading and dialog
 * mode, and the page keeps lateinit references to the list, placeholder and counter nodes for it
 * to use. The grid chooses a small, medium or large layout by width, and a collapsed container
 * forces the small one. build must run before init, because init uses the filter button created
 * during the first build, and dispose releases the controller and any disposable menu items.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.group
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.constraintsForRow
import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setPaddingRight
import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.MenuProvider
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.ResponsiveGrid
import ch.dorlavo.uxtest.ui.pages.results.ExportResultsMenuItem
import ch.dorlavo.uxtest.ui.pages.results.FilterFAB
import ch.dorlavo.uxtest.ui.pages.results.delete.DeleteDialogMenuItem
import ch.dorlavo.uxtest.utils.Constants
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class MeasurementResults(
    internal val type: MeasurementType
) : UIComponent<Any?, Any?>, Disposable, MenuProvider {

    companion object {
        const val DIALOG_ID = "result-dialog-overlay"
    }

    /**
     * Created on first access and handed this page; the when has no else branch, so a new
     * MeasurementType value needs its own branch here.
     */
    private val controller: BaseResultsController<*> by lazy {
        when (type) {
            MeasurementType.PERFORMANCE -> PerformanceResultsController(this)
            MeasurementType.BUFFER_BLOAT -> BufferBloatResultsController(this)
        }
    }
    /**
     * Filled once by getRoot and reused, so every build call returns the same pane.
     */
    private var shadowRoot: Pane? = null
    private lateinit var filterFAB: FilterFAB

    private lateinit var responsiveContainer: ResponsiveContainer

    internal lateinit var contentGrid: ResponsiveGrid
    internal lateinit var resultCard: CardPane
    internal lateinit var resultList: PrettyListView<*>

    internal lateinit var empty: Label
    internal lateinit var loadingIcon: DorlavoIcon
    internal lateinit var resultCountGroup: Group
    internal lateinit var resultCount: Label

    override var isInitiated: Boolean = false

    /**
     * The delete item's callback reloads the list through the controller, passing on whatever
     * value the item supplies.
     */
    private val menuItems: List<MenuItem> = listOf(ExportResultsMenuItem(type), DeleteDialogMenuItem(type) {
        controller.initResults(it)
    })

    private fun getRoot(): Pane {
        if (shadowRoot == null) {
            shadowRoot = StackPane().apply {
                setPaddingTop(6.0)
                setPaddingRight(2.0)
                setPaddingBottom(6.0)
                setPaddingLeft(2.0)

                createContent(this)

                group {
                    StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
                    StackPane.setMargin(this, Insets(0.0, 12.0, 6.0, 0.0))

                    filterFAB = FilterFAB(type)

                    val fabPane = filterFAB.build()
                    // limit the height to the scene once the pane is attached to one
                    fabPane.sceneProperty().addListener(object : ChangeListener<Scene> {
                        override fun changed(observable: ObservableValue<out Scene>?, oldValue: Scene?, newValue: Scene?) {
                            // A null scene means the pane was detached, so there is nothing to
                            // bind to yet.
                            newValue ?: return
                            // Keeps the button 75 px below the scene height, e.g. an 800 px scene
                            // caps it at 725 px.
                            fabPane.maxHeightProperty().bind(newValue.heightProperty().subtract(75.0))
                            // Removed after the first real scene, so the binding is made once and
                            // stays tied to that scene.
                            fabPane.sceneProperty().removeListener(this)
                        }
                    })

                    children += fabPane
                }
            }
        }

        return shadowRoot!!
    }

    private fun createContent(root: Pane) {
        resultCard = createCardPane("Result List", null, null, null, false, true, false, false, false, false, null, true) { title, _ ->
            (title.parent as Pane).applySize(height = FXSize(28, max = 28))
            children += StackPane().apply {
                maxHeight = Double.MAX_VALUE
                setVgrow(Priority.ALWAYS)
                children.addAll(
                    controller.createListView().apply {
                        id = "resultList"
                        resultList = this
                        alignment = Pos.TOP_CENTER
                        maxHeight = Double.MAX_VALUE
                        setVgrow(Priority.ALWAYS)
                        styleClass.addAll("no-hbar", "results-list")
                        // The visibility is unbound first because JavaFX throws when a bound
                        // property is set directly.
                        hBar.visibleProperty().unbind()
                        hBar.isVisible = false

                        // Shown while the list has no items; the loading icon starts hidden and,
                        // with managed tied to visible, takes no space until shown.
                        placeholder = VBox().apply {
                            empty = label("Empty")
                            children += DorlavoIcon(4).apply {
                                loadingIcon = this
                                managedProperty().bind(visibleProperty())
                                isVisible = false
                                iconScaleX = 0.08
                                iconScaleY = 0.08
                            }
                        }
                    },

                    // Create a group for the results counter
                    Group().apply {
                        resultCountGroup = this
                        // With managed tied to visible, hiding the counter also frees its space at
                        // the bottom of the list.
                        managedProperty().bind(visibleProperty())

                        StackPane.setAlignment(this, Pos.BOTTOM_CENTER)
                        vbox {
                            styleClass.add("results-counter")
                            padding = insets(6.0, 3.0)
                            resultCount = label {
                                resultCount = this
                                id = "countLabel"
                            }
                        }
                    }
                )
            }
        }

        contentGrid = ResponsiveGrid(
            ::small,
            { pane -> if (responsiveContainer.isCollapsed) small(pane) else medium(pane) },
            ::large
        ).apply {
            GridPane.setHalignment(this, HPos.CENTER)
            GridPane.setVgrow(this, Priority.ALWAYS)
            percentagesMedium = Triple(40.0, 36.0, 0.0)

            vgap = 12.0
            hgap = 12.0

            // The safe call skips this when no constraints object is returned; otherwise row 0
            // stretches to the full grid height.
            constraintsForRow(0)?.apply {
                isFillHeight = true
                maxHeight = Double.MAX_VALUE
                vgrow = Priority.ALWAYS
            }
        }

        responsiveContainer = ResponsiveContainer().apply {
            padding = Insets(0.0, 10.0, 6.0, 10.0)
            maxHeight = Double.MAX_VALUE
            collapseThreshold = 700.0
            contentGrid.isOverrideMediumToSmallProperty.bind(isCollapsedProperty)
            isCollapsedProperty.addListener { _, _, collapsed ->
                contentGrid.percentagesMedium = if (collapsed) Constants.GRID_PERCENTAGES_SMALL else Triple(40.0, 60.0, 0.0)
                triggerSizing(contentGrid)
            }
            content = contentGrid.apply {
                maxHeight = Double.MAX_VALUE
                setVgrow(Priority.ALWAYS)
            }
        }

        root.children += responsiveContainer
    }

    /**
     * Picks a layout from the current width: below the first threshold small, below the second
     * medium, otherwise large; unlike the grid's medium callback, this calls medium without
     * checking collapse.
     */
    internal fun triggerSizing(grid: GridPane) {
        when {
            grid.width < Constants.GRID_THRESHOLDS.first -> small(grid)
            grid.width < Constants.GRID_THRESHOLDS.second -> medium(grid)
            else -> large(grid)
        }
    }

    private fun small(grid: GridPane) {
        // While the result dialog is open the layout is left alone, so its content is not rebuilt
        // under it.
        if (OverlayDialog.isDialogWithIdOpen(DIALOG_ID)) return

        // Only the card goes into the grid here; buildDetails is called for its side effects and
        // its node is not added, with dialog mode on and the selection cleared.
        controller.setIsDialog(true)
        grid.children.clear()
        grid.add(resultCard.card, 1, 0)
        controller.clearSelection()
        controller.buildDetails()
    }

    private fun medium(grid: GridPane) {
        if (OverlayDialog.isDialogWithIdOpen(DIALOG_ID)) return

        controller.setIsDialog(false)
        grid.children.clear()
        // Card in column 0 and details in column 1.
        grid.add(resultCard.card, 0, 0)
        grid.add(controller.buildDetails(), 1, 0)
    }

    private fun large(grid: GridPane) {
        if (OverlayDialog.isDialogWithIdOpen(DIALOG_ID)) return

        controller.setIsDialog(false)
        grid.children.clear()
        grid.add(resultCard.card, 0, 0)
        // Details span two columns, next to the card in column 0.
        grid.add(controller.buildDetails(), 1, 0, 2, 1)
    }

    /**
     * Requires a prior build, since filterFAB is only assigned while the root is created.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
        filterFAB.init(null)
    }

    override val initParam: Any? get() = null

    /**
     * The root is cached, but results are reloaded on every call.
     */
    override fun build(param: Any?): Pane {
        val root = getRoot()
        controller.initResults()
        return root
    }

    override val buildParam: Any? get() = null

    override fun getMenuItems(): List<MenuItem> = this.menuItems

    override fun dispose() {
        controller.dispose()
        // Only menu items that implement Disposable are released.
        menuItems.filterIsInstance<Disposable>().forEach { menuItem ->
            menuItem.dispose()
        }
    }
}
