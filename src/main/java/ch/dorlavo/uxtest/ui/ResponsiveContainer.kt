/*
 * Lays out one content node in the middle of a three-column GridPane inside a top-centred VBox,
 * with the outer columns serving as side margins. Each column's percentWidth is bound to a
 * DoubleBinding. The binding reads the grid's current width and picks either the normal or the
 * collapsed percentage triple, depending on whether that width is below collapseThreshold. The
 * first column's binding also writes isCollapsed, so the flag follows the same width test. The
 * grid is built in init, and content is replaced later through its setter, which depends on grid
 * already being assigned.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.constraintsForColumn
import ch.dorlavo.library.desktop.core.fx.constraintsForRow
import ch.dorlavo.library.desktop.core.fx.gridpane
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.uxtest.utils.Constants
import javafx.beans.binding.Bindings
import javafx.beans.binding.DoubleBinding
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.ReadOnlyBooleanProperty
import javafx.beans.property.ReadOnlyBooleanWrapper
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.HPos
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlin.Triple

/**
 * When useMaxHeight is true, the grid's first row fills and grows vertically, so the content can
 * take the full height.
 */
class ResponsiveContainer(val useMaxHeight: Boolean = false) : VBox() {
    /**
     * The triple holds the percent widths of the left, middle and right columns, in that order,
     * and is used while the grid is at least collapseThreshold wide.
     */
    private val percentagesHolder: ObjectProperty<Triple<Double, Double, Double>> =
        SimpleObjectProperty(this, "percentagesHolder", Constants.CONTAINER_PERCENTAGES)
    /**
     * This triple replaces percentagesHolder whenever the grid is narrower than collapseThreshold.
     */
    private val percentagesCollapsedHolder: ObjectProperty<Triple<Double, Double, Double>> =
        SimpleObjectProperty(this, "percentagesCollapsedHolder", Constants.CONTAINER_PERCENTAGES_COLLAPSED)
    /**
     * Sets the upper bound on the middle column's width, because column 1's maxWidth is bound to
     * this property.
     */
    private val contentMaxWidthHolder: DoubleProperty = SimpleDoubleProperty(this, "contentMaxWidthHolder", 1000.0)
    /**
     * With the default of 850, a grid 800 wide uses the collapsed triple and a grid 900 wide uses
     * the normal triple.
     */
    private val collapseThresholdHolder: DoubleProperty = SimpleDoubleProperty(this, "collapseThresholdHolder", 850.0)
    /**
     * Only firstBinding's computation writes this flag, so it changes when that binding is
     * re-evaluated rather than through a separate width listener.
     */
    private val isCollapsedHolder = ReadOnlyBooleanWrapper(this, "isCollapsedHolder", false)

    val percentagesProperty: ObjectProperty<Triple<Double, Double, Double>> get() = percentagesHolder
    var percentages: Triple<Double, Double, Double>
        get() = percentagesHolder.value
        set(value) {
            percentagesHolder.value = value
        }

    val percentagesCollapsedProperty: ObjectProperty<Triple<Double, Double, Double>> get() = percentagesCollapsedHolder
    var percentagesCollapsed: Triple<Double, Double, Double>
        get() = percentagesCollapsedHolder.value
        set(value) {
            percentagesCollapsedHolder.value = value
        }

    val contentMaxWidthProperty: DoubleProperty get() = contentMaxWidthHolder
    var contentMaxWidth: Double
        get() = contentMaxWidthHolder.value
        set(value) {
            contentMaxWidthHolder.value = value
        }

    val collapseThresholdProperty: DoubleProperty get() = collapseThresholdHolder
    var collapseThreshold: Double
        get() = collapseThresholdHolder.value
        set(value) {
            collapseThresholdHolder.value = value
        }

    /**
     * Exposed read-only so callers can observe the collapsed state but cannot set it.
     */
    val isCollapsedProperty: ReadOnlyBooleanProperty get() = isCollapsedHolder.readOnlyProperty
    val isCollapsed: Boolean get() = isCollapsedHolder.value

    private lateinit var grid:GridPane

    /**
     * The setter clears the grid and adds the new node with index 1, matching the middle column
     * configured in init. A null value leaves the grid empty. Because it dereferences grid, it
     * must not run before init has assigned it.
     */
    var content: Node? = null
        set(value) = grid.run {
            clear()
            if (value != null) add(1) { value }

            field = value
        }

    /**
     * Each binding depends on the grid width, both triples and the threshold, so a change to any
     * of them recomputes that column's width. contentMaxWidth is not one of these dependencies.
     */
    private lateinit var firstBinding: DoubleBinding
    private lateinit var secondBinding: DoubleBinding
    private lateinit var thirdBinding: DoubleBinding


    init {
        alignment = Pos.TOP_CENTER
        maxWidth = Double.MAX_VALUE
        setPaddingAll(5.0)


        gridpane {
            // Stored here so the bindings and the content setter can reach the grid outside this
            // builder block.
            grid = this

            this setVgrow Priority.ALWAYS

            maxWidth = Double.MAX_VALUE
            maxHeight = Double.MAX_VALUE

            if (useMaxHeight) {
                this.constraintsForRow(0)?.apply {
                    isFillHeight = true
                    vgrow = Priority.ALWAYS
                }
            }

            // The initial value comes from the normal triple, and the bind below then replaces it
            // with the binding's value.
            this.constraintsForColumn(0)?.apply {
                percentWidth = percentages.first

                // The first column's binding also keeps the collapsed state up to date
                firstBinding = Bindings.createDoubleBinding(
                    {
                        when {
                            // The comparison is strict, so a width exactly equal to the threshold
                            // counts as expanded.
                            grid.width < collapseThreshold -> {
                                isCollapsedHolder.value = true
                                percentagesCollapsed.first
                            }
                            else -> {
                                isCollapsedHolder.value = false
                                percentages.first
                            }
                        }
                    },
                    grid.widthProperty(),
                    percentagesHolder,
                    percentagesCollapsedHolder,
                    collapseThresholdHolder
                )

                percentWidthProperty().bind(firstBinding)
            }

            this.constraintsForColumn(1)?.apply {
                // Because maxWidth is bound, changing contentMaxWidth affects the middle column
                // without rebuilding the grid.
                maxWidthProperty().bind(contentMaxWidthHolder)

                percentWidth = percentages.second

                secondBinding =  Bindings.createDoubleBinding(
                    {
                        when {
                            grid.width < collapseThreshold -> percentagesCollapsed.second
                            else -> percentages.second
                        }
                    },
                    grid.widthProperty(),
                    percentagesHolder,
                    percentagesCollapsedHolder,
                    collapseThresholdHolder
                )

                percentWidthProperty().bind(secondBinding)

                // Sets the grid's own alignment, reached through the labelled receiver because
                // this refers to the column constraints here.
                this@gridpane.alignment = Pos.TOP_CENTER
                isFillWidth = true
                // Fill width and hgrow ALWAYS let the middle column absorb spare width up to its
                // maxWidth, with halignment centring the content.
                hgrow = Priority.ALWAYS
                halignment = HPos.CENTER
            }

            // The right column mirrors the left one, reading the third element of each triple.
            this.constraintsForColumn(2)?.apply {
                percentWidth = percentages.third

                thirdBinding = Bindings.createDoubleBinding(
                    {
                        when {
                            grid.width < collapseThreshold -> percentagesCollapsed.third
                            else -> percentages.third
                        }
                    },
                    grid.widthProperty(),
                    percentagesHolder,
                    percentagesCollapsedHolder,
                    collapseThresholdHolder
                )

                percentWidthProperty().bind(thirdBinding)
            }

            // Adds whatever content holds at this point, using the same index as the setter.
            content?.let { add(1) { it } }
        }
    }
}
