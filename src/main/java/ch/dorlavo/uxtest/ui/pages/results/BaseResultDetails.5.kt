package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.ResponsiveGrid
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignA

// This file holds one section of the BaseResultDetails class: the builders for the result list,
// the responsive grid layouts, the leading header, the centre region, the measurement card and
// the note label.
// Members used here that are declared in other parts of the class:
//   protected abstract val controller: BaseResultDetailsController<RESULT_TYPE>
//   protected abstract fun VBox.createDetailsContent()
//   internal val scroll: PrettyScrollPane
//   internal var emptyCard: CardPane
//   internal var emptyLabel: Label
//   internal var mIconBox: HBox
//   internal var mSeriesTitle: Label
//   internal var mSeriesValue: Label
//   internal var mUserIdTitle: Label
//   internal var mUserIdValue: Hyperlink
//   internal var mDateTitle: Label
//   internal var mDateValue: Label
//   internal var mTimeTitle: Label
//   internal var mTimeValue: Label
//   internal var mAppVersionTitle: Label
//   internal var mAppVersionValue: Label
//   internal var mSecureTitle: Label
//   internal var mSecureValue: Label
//   private fun GridPane.small()
//   private fun GridPane.medium()
//   private fun GridPane.large()
abstract class BaseResultDetails<RESULT_TYPE : Any> : UIComponent<Any, Any>, Disposable,
    IsDialog, NamedHandler {

    /* ---------------------------------------------------------------------------------------------
     * -- Internal Fields ----------------------------------------------------------------------- */

    private lateinit var mContentGrid: GridPane
    /**
     * First grid row free after the measurement rows and any extra rows a subclass adds. It stays
     * 0 until buildMeasurementCard's content has run.
     */
    private var mLimitationsRow = 0

    /* ---------------------------------------------------------------------------------------------
     * -- Additional Content Builders ---------------------------------------------------------- */

    private val buildResultList : VBox.() -> Unit
        get() {
            return {
                adjustScrollSpeed(scroll)
                styleClass += "transparent-pane"
                setPaddingAll(2.0)

                createCardPane(
                    "Result List",
                    fillHeight = true,
                    collapsible = false,
                    grow = true,
                    additionalContent = { _, _ ->

                        emptyLabel = label("Empty") {
                            // Binding managed to visible means the hidden label takes no layout
                            // space.
                            managedProperty().bind(visibleProperty())
                            maxHeight = Double.MAX_VALUE
                            maxWidth = Double.MAX_VALUE
                            alignment = Pos.CENTER
                            textAlignment = TextAlignment.CENTER
                            isWrapText = true
                            setVgrow(Priority.ALWAYS)
                        }
                    },
                ).also {
                    // Kept so other parts of the class can reach the card after it is built.
                    emptyCard = it
                    children += it.card
                    // the card is only shown while the empty label is visible
                    it.card.managedProperty().bind(emptyLabel.managedProperty())
                    // The card's managed and visible flags follow the empty label, so hiding the
                    // label also removes the whole card from layout.
                    it.card.visibleProperty().bind(emptyLabel.visibleProperty())
                }

                // Runs after the empty card is added, so the subclass content comes after it in
                // this VBox.
                createDetailsContent()
            }
        }

    /**
     * Each layout lambda only forwards to the matching small, medium or large arrangement of the
     * grid.
     */
    private val smallGridLayout : (ResponsiveGrid) -> Unit
        get() {
            return { it.small() }
        }

    private val mediumGridLayout : (ResponsiveGrid) -> Unit
        get() {
            return { it.medium() }
        }

    private val largeGridLayout : (ResponsiveGrid) -> Unit
        get() {
            return { it.large() }
        }

    private val buildLeadingStack : StackPane.() -> Unit
        get() {
            return {
                alignment = Pos.CENTER
                minWidth = 50.0
                materialButton(MaterialDesignA.ARROW_LEFT) {
                    styleClass += "header"
                    action { controller.ok() }
                }
            }
        }

    private val setLeadingSpacer : Region.() -> Unit
        get() {
            return { minWidth = 5.0 }
        }

    private val styleLeadingTitle : Label.() -> Unit
        get() {
            return {
                id = "label-title"
                styleClass += "material-button"
                styleClass += "no-focus"
                alignment = Pos.CENTER
                maxWidth = Double.MAX_VALUE
            }
        }

    /**
     * The draggable-area callback receives this same centre region, which grows to take all spare
     * header width.
     */
    private fun setCenterRegion(setDraggableArea: (Region) -> Unit): Region.() -> Unit {
        return {
            setHgrow(Priority.ALWAYS)
            setDraggableArea(this)
        }
    }

    /**
     * A no-op for slots that need a node callback but have nothing to do.
     */
    private val nodeApplyEmptyLambda : (Node) -> Unit
        get() {
            return {
                // do nothing
            }
        }

    private fun buildMeasurementCard(
        additionalContent: GridPane.(row: Int) -> Int,
    ): VBox.(Label, Label) -> Unit {

        // The returned builder fills the card's title and icon labels, then its content grid.
        return { title, icon ->
            title.text = "Measurement"
            icon.graphic = HBox(3.0).apply {
                // The qualified receiver stores this box, not a property of the HBox. The box
                // starts with no children.
                this@BaseResultDetails.mIconBox = this@apply
                alignment = Pos.CENTER
            }

            maxWidth = Double.MAX_VALUE

            cardContentGrid(FXSize(200.0, max = 250.0)) { _, _ ->
                mContentGrid = this
                maxWidth = Double.MAX_VALUE

                // Every title goes in column 0 and its value in column 1 of the same row.
                var lastRow = 0

                add(0, lastRow) {
                    Label().apply {
                        mSeriesTitle = this
                        text = "Series"
                    }
                }

                // The post-increment places the value in the title's row, then moves on to the
                // next row.
                add(1, lastRow++) {
                    Label().apply {
                        id = "mSeriesValue"
                        mSeriesValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                add(0, lastRow) {
                    Label().apply {
                        mUserIdTitle = this
                        text = "User ID"
                    }
                }

                add(1, lastRow++) {
                    Hyperlink().apply {
                        mUserIdValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        // Translation moves only the drawn link, 3 px left. Layout bounds and the
                        // column width stay as they were.
                        translateX = -3.0
                        text = "--"
                        action { controller.onUserId() }
                    }
                }

                add(0, lastRow) {
                    Label().apply {
                        mDateTitle = this
                        text = "Date"
                    }
                }

                add(1, lastRow++) {
                    Label().apply {
                        mDateValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                add(0, lastRow) {
                    Label().apply {
                        mTimeTitle = this
                        text = "Time"
                    }
                }

                add(1, lastRow++) {
                    Label().apply {
                        mTimeValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                add(0, lastRow) {
                    Label().apply {
                        mAppVersionTitle = this
                        text = "App Version"
                    }
                }

                add(1, lastRow++) {
                    Label().apply {
                        mAppVersionValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                add(0, lastRow) {
                    Label().apply {
                        mSecureTitle = this
                        text = "Secure"
                    }
                }

                // There is no increment here, so lastRow stays on the Secure row (5) when
                // additionalContent is called.
                add(1, lastRow) {
                    Label().apply {
                        mSecureValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                // additionalContent gets the last occupied row and must return the last row it
                // used. With keepRow, 5 comes back, and the increment makes mLimitationsRow 6.
                lastRow = additionalContent(lastRow)
                lastRow++

                mLimitationsRow = lastRow
            }
        }
    }

    /**
     * Identity row function for cards that add no extra measurement rows.
     */
    private val keepRow : GridPane.(Int) -> Int
        get() { return { it } }

    private val setupNoteLabel : Label.() -> Unit
        get() {
            return {
                wrapping(
                    FXSize(0, max = Double.MAX_VALUE),
                    FXSize(Double.NEGATIVE_INFINITY, -1.0, Double.MAX_VALUE),
                )
                // "--" is the placeholder shown until a value is set, the same as in the
                // measurement value labels.
                text = "--"
            }
        }

}
