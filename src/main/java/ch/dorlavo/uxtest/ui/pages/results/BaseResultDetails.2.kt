/*
 * Abstract base for a result-details dialog that builds a "Measurement Statistics" card as a
 * two-column grid of title and value labels, and declares label fields for a connection card. The
 * lateinit widget fields are assigned only inside createMeasurementCard, so that must run before
 * any value is written or before addLimitationsRow or removeLimitationsRow is called. Rows are
 * numbered by a local counter that a subclass can extend through the additionalRow lambda. The
 * limitations box is first placed in the grid, then moved onto the card itself by the row methods.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.*
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.util.Disposable
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.paint.Paint

/**
 * Reading any of the lateinit widget fields below before the code that assigns them has run throws
 * UninitializedPropertyAccessException.
 */
abstract class BaseResultDetails<RESULT_TYPE> : UIComponent<Any, Any>, Disposable, IsDialog, NamedHandler {

    /**
     * Builds the header's left side: the icon, a spacer with hgrow ALWAYS that takes the spare
     * width, and the title label, which is also stored in dialogTitle.
     */
    private fun HBox.leading() {
        stackpane {
            iconView("icon-chart-line:24px:$colorPrimary")
        }
        region { hgrow = Priority.ALWAYS }
        dialogTitle = label("Result Details") {
            style { fontSize = 18.px }
        }
    }

    /**
     * Adds a growing spacer and hands it to setDraggableArea so the caller can choose what to do
     * with it; the default does nothing, and apply returns the same HBox.
     */
    private fun HBox.center(setDraggableArea: (Node) -> Unit = { }) = apply {
        region {
            hgrow = Priority.ALWAYS
            setDraggableArea(this)
        }
    }

    //User Stats
    internal lateinit var measurementCard: CardPane

    /**
     * A red box with rounded corners in the card header; it is created empty here.
     */
    internal lateinit var mIconBox: HBox

    /**
     * Test Series
     */
    internal lateinit var mSeriesTitle: Label
    internal lateinit var mSeriesValue: Label

    /**
     * User ID
     */
    internal lateinit var mUserIdTitle: Label
    internal lateinit var mUserIdValue: Hyperlink

    /**
     * Date of test
     */
    internal lateinit var mDateTitle: Label
    internal lateinit var mDateValue: Label

    /**
     * Time of test
     */
    internal lateinit var mTimeTitle: Label
    internal lateinit var mTimeValue: Label

    /**
     * which app version used for test
     */
    internal lateinit var mAppVersionTitle: Label
    internal lateinit var mAppVersionValue: Label

    /**
     * insecure connection and protocol
     */
    internal lateinit var mSecureTitle: Label
    internal lateinit var mSecureValue: Label

    /**
     * This placeholder is replaced by the box created inside the grid when createMeasurementCard
     * runs.
     */
    private var mLimitationsBox: VBox = VBox()

    /**
     * additionalRow receives the next free row index and must return the next free index after its
     * own rows. The default returns it unchanged, so nothing is inserted. Example: the five fixed
     * rows use 0 to 4, so it receives 5; if it adds two rows it returns 7, and the connection row
     * lands on row 7.
     */
    protected fun Pane.createMeasurementCard(
        additionalRow: GridPane.(r: Int) -> Int = { r ->
            r
        }
    ) {
        // The header is shown and the card cannot be collapsed; the lambda fills the header's
        // title and icon and adds the grid body.
        measurementCard = createCardPane(showHeader = true, collapsible = false, grow = true) { title, icon ->
            icon.graphic = FontAwesomeIconView(FontAwesomeIcon.HOME).also {
                it.size = "18.0"
                it.fill = Paint.valueOf(Color.WHITE.toString())
            }

            mIconBox = hbox {
                spacing = 4.0
                alignment = Pos.CENTER

                style {
                    backgroundColor += Color.valueOf(UX_TEST_RED)
                    backgroundRadius += box(4.px)
                    borderRadius += box(4.px)
                    padding = box(4.px)
                }
            }

            title.text = "Measurement Statistics"
            title.style {
                paddingTop = 8.px
                paddingBottom = 8.px
            }

            vbox {
                style {
                    backgroundColor += c("#fff")
                    paddingLeft = 16.px
                    paddingRight = 16.px
                    spacing = 16.px
                }

                gridpane {
                    maxWidth = Double.MAX_VALUE
                    hgap = 8.0
                    vgap = 8.0
                    // Each title goes at column 0 of row r, and its value at column 1 with r++.
                    // The post-increment advances the row only after the value is placed, so the
                    // pair shares one row.
                    var r = 0

                    /**
                     * Test Series
                     */
                    mSeriesTitle = label("Test series:") { gridpaneConstraints { columnRowIndex(0, r) } }
                    mSeriesValue =
                        label {
                            gridpaneConstraints {
                                columnRowIndex(1, r++)
                            }
                        }

                    /**
                     * User ID
                     */
                    mUserIdTitle = label("User ID:") { gridpaneConstraints { columnRowIndex(0, r) } }
                    mUserIdValue = hyperlink {
                        gridpaneConstraints {
                            columnRowIndex(1, r++)
                        }

                        // Copies the user ID to the clipboard, then uses the series label as a
                        // temporary notice. The label is hidden, then runLater shows the
                        // confirmation text, and the delayed runLater restores the text from
                        // arguments.currentSeries. The restored text therefore comes from the
                        // arguments, not from whatever the label showed before.
                        setOnAction {
                            clipboard.putString(text)
                            mSeriesValue.opacity = 0.0

                            mSeriesValue.runLater {
                                text = "Successfully copied!"
                                mSeriesValue.opacity = 1.0
                            }
                            runLater(2000) {
                                mSeriesValue.text = arguments.currentSeries
                            }
                        }
                    }

                    /**
                     * Date of test
                     */
                    mDateTitle = label("Date:") { gridpaneConstraints { columnRowIndex(0, r) } }
                    mDateValue =
                        label {
                            gridpaneConstraints {
                                columnRowIndex(1, r++)
                            }
                        }

                    /**
                     * Time of test
                     */
                    mTimeTitle = label("Time:") { gridpaneConstraints { columnRowIndex(0, r) } }
                    mTimeValue =
                        label {
                            gridpaneConstraints {
                                columnRowIndex(1, r++)
                            }
                        }

                    /**
                     * which app version used for test
                     */
                    mAppVersionTitle = label("App Version:") { gridpaneConstraints { columnRowIndex(0, r) } }
                    mAppVersionValue =
                        label {
                            gridpaneConstraints {
                                columnRowIndex(1, r++)
                            }
                        }

                    // Subclass rows go between the app-version row and the connection row.
                    r = additionalRow(r)

                    /**
                     * insecure connection and protocol
                     */
                    mSecureTitle = label("Connection and Protocol:") { gridpaneConstraints { columnRowIndex(0, r) } }
                    mSecureValue =
                        label {
                            gridpaneConstraints {
                                columnRowIndex(1, r++)
                            }
                        }

                    separator(Orientation.HORIZONTAL) {
                        gridpaneConstraints {
                            fillWidth = true
                            columnRowIndex(0, r++, 2)
                        }
                    }
                    label("Limitations:") {
                        gridpaneConstraints {
                            fillWidth = true
                            marginLeft = 4.0

                            columnRowIndex(0, r++, 2)
                        }
                    }
                    // Placed on row r without incrementing it, so the limitations box is the
                    // grid's last row.
                    mLimitationsBox = vbox(8.0) {
                        padding = insets(4.0)

                        style {
                            padding = box(4.px)
                            paddingTop = 0.px
                            paddingLeft = 16.px
                        }

                        gridpaneConstraints {
                            fillWidth = true
                            columnRowIndex(0, r, 2)
                        }
                    }
                }
            }
        }
        children += measurementCard.card
    }

    /**
     * Calls removeLimitationsRow first, so earlier content is cleared and the box is never added
     * twice to the card's children. The box is then filled by op and appended to the card, not to
     * the grid. Because a JavaFX node has only one parent, adding it to the card takes it out of
     * the grid on the first call.
     */
    fun addLimitationsRow(op: VBox.() -> Unit) {
        removeLimitationsRow()
        measurementCard.card.children += mLimitationsBox.also { box -> op(box) }
    }

    /**
     * Clears the box and detaches it from the card. If the box is still in the grid, the remove
     * call changes nothing there, but the box is still emptied.
     */
    fun removeLimitationsRow() {
        mLimitationsBox.clear()
        measurementCard.card.children.remove(mLimitationsBox)
    }

    //Connection
    internal lateinit var connectionCard: CardPane

    /**
     * Header icon box for the connection card, mirroring mIconBox.
     */
    internal lateinit var cIconBox: HBox

    /**
     * Grid holding the connection title and value label pairs.
     */
    internal lateinit var cGrid: GridPane

    /**
     * Connection type
     */
    internal lateinit var cTypeTitle: Label
    internal lateinit var cTypeValue: Label

    /**
     * Wi-Fi radio type
     */
    internal lateinit var cWifiRadioTypeTitle: Label
    internal lateinit var cWifiRadioTypeValue: Label

    /**
     * Wi-Fi band
     */
    internal lateinit var cWifiBandTitle: Label
    internal lateinit var cWifiBandValue: Label

    /**
     * Wi-Fi channel
     */
    internal lateinit var cWifiChannelTitle: Label
    internal lateinit var cWifiChannelValue: Label

    /**
     * Wi-Fi receive bitrate
     */
    internal lateinit var cWifiBitrateRecTitle: Label
    internal lateinit var cWifiBitrateRecValue: Label

    /**
     * Wi-Fi transmit bitrate
     */
    internal lateinit var cWifiBitrateTransTitle: Label

}
