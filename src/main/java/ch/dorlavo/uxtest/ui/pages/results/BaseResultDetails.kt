package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.paddingBottom
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.utils.PrettyTextArea
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.fx.addFAB
import ch.dorlavo.uxtest.ui.CustomProgressBar
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.ResponsiveGrid
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.kordamp.ikonli.materialdesign2.MaterialDesignA

/**
 * Base for result detail views. The root StackPane with previous/next arrows is built lazily.
 * isDialog is mutable and defaults to false.
 */
abstract class BaseResultDetails<RESULT_TYPE>(
    override var isDialog: Boolean = false
) : UIComponent<Any, Any>, Disposable, IsDialog, NamedHandler {
    companion object {
        /**
         * Handler name for closing the view.
         */
        const val HANDLER_CLOSE = "close"
    }

    private var shadowRoot: Pane? = null
    internal lateinit var previousMeasurement: Button
    internal lateinit var nextMeasurement: Button
    private lateinit var rootVBox: VBox
    private lateinit var dialogHeader: HBox
    internal lateinit var dialogTitle: Label
    internal lateinit var dialogGrid: Pane
    internal lateinit var dialogContentGrid: GridPane
    internal lateinit var contentPane: Pane
    internal lateinit var scroll: PrettyScrollPane
    internal lateinit var emptyCard: CardPane
    internal lateinit var emptyLabel: Label
    internal lateinit var container: VBox

    internal lateinit var measurementCard: CardPane
    internal lateinit var mIconBox: HBox
    private lateinit var mContentGrid: GridPane
    internal lateinit var mSeriesTitle: Label
    internal lateinit var mSeriesValue: Label
    internal lateinit var mUserIdTitle: Label
    internal lateinit var mUserIdValue: Hyperlink
    internal lateinit var mDateTitle: Label
    internal lateinit var mDateValue: Label
    internal lateinit var mTimeTitle: Label
    internal lateinit var mTimeValue: Label
    internal lateinit var mAppVersionTitle: Label
    internal lateinit var mAppVersionValue: Label
    internal lateinit var mSecureTitle: Label
    internal lateinit var mSecureValue: Label
    /**
     * Row index in the measurement grid; 0 until it is assigned.
     */
    private var mLimitationsRow: Int = 0
    private var mLimitationsBox: VBox = VBox(10.0).apply {
        alignment = Pos.TOP_LEFT
        prefHeight = 100.0
        maxHeight = Double.MAX_VALUE
        paddingAll = 5.0
        // Set after paddingAll, so the bottom becomes 8 while the other sides stay at 5.
        paddingBottom = 8.0
    }

    internal lateinit var connectionCard: CardPane
    internal lateinit var cIconBox: HBox
    internal lateinit var cGrid: GridPane
    internal lateinit var cTypeTitle: Label
    internal lateinit var cTypeValue: Label
    internal lateinit var cWifiRadioTypeTitle: Label
    internal lateinit var cWifiRadioTypeValue: Label
    internal lateinit var cWifiBandTitle: Label
    internal lateinit var cWifiBandValue: Label
    internal lateinit var cWifiChannelTitle: Label
    internal lateinit var cWifiChannelValue: Label
    internal lateinit var cWifiBitrateRecTitle: Label
    internal lateinit var cWifiBitrateRecValue: Label
    internal lateinit var cWifiBitrateTransTitle: Label
    internal lateinit var cWifiBitrateTransValue: Label
    internal lateinit var cWifiSignalStrengthTitle: Label
    internal lateinit var cWifiSignalStrengthValue: Label
    internal lateinit var cWifiNetworkCountTitle: Label
    internal lateinit var cWifiNetworkCountValue: Label
    internal lateinit var cWifiSameNetworkChannelCountTitle: Label
    internal lateinit var cWifiSameNetworkChannelCountValue: Label
    internal lateinit var cWifiNeighborNetworkChannelCountTitle: Label
    internal lateinit var cWifiNeighborNetworkChannelCountValue: Label
    internal lateinit var cWifiSignalStrengthBar: CustomProgressBar
    internal lateinit var cWifiShowDetails: Button
    internal lateinit var cIpSeparator: Separator
    internal lateinit var cDeviceIpTitle: Label
    internal lateinit var cDeviceIpValue: Label
    internal lateinit var cPublicIpTitle: Label
    internal lateinit var cPublicIpValue: Label
    /**
     * Row index of the note box in the connection grid; 0 until it is assigned.
     */
    private var cNoteRow: Int = 0
    private lateinit var cNoteLabel: Label
    private var cNoteBox: VBox = VBox(10.0).apply {
        alignment = Pos.TOP_LEFT
        maxWidth = Double.MAX_VALUE
        maxHeight = Double.MAX_VALUE
        // These constraints are stored on the box itself and take effect once it is added to a
        // GridPane.
        GridPane.setHgrow(this, Priority.ALWAYS)
        GridPane.setFillWidth(this, true)
        GridPane.setFillHeight(this, true)
        // cNoteLabel is assigned while this property initializer runs, so it is set as soon as the
        // instance is constructed.
        cNoteLabel = label {
            styleNoteLabel(this)
        }
    }

    internal lateinit var refSystemCard: CardPane
    internal lateinit var rIconGraphic: Node
    internal lateinit var rInfoLabel: Label
    internal lateinit var rServerNameTitle: Label
    internal lateinit var rServerNameValue: Label
    internal lateinit var rHostnameTitle: Label
    internal lateinit var rHostnameValue: Label
    internal lateinit var rServerIpTitle: Label
    internal lateinit var rServerIpValue: Label
    internal lateinit var rCountryTitle: Label
    internal lateinit var rCountryValue: Label
    internal lateinit var rCityTitle: Label
    internal lateinit var rCityValue: Label
    internal lateinit var traceRouteGrid: GridPane
    internal lateinit var trHeader: Label
    internal lateinit var trHopsTitle: Label
    internal lateinit var trHopsValue: Label
    internal lateinit var trShowDetails: Button
    internal lateinit var notesCard: CardPane
    internal lateinit var notesWrapper: StackPane
    internal lateinit var notesTextArea: PrettyTextArea
    internal lateinit var notesSaveButton: Button

    // Built on first access and cached in shadowRoot
    private val root: Pane
        get() = shadowRoot ?: StackPane().also { root ->
            root.addClass("details-root")
            // rootVBox, previousMeasurement and nextMeasurement are assigned only here, so reading
            // them before root is first accessed throws UninitializedPropertyAccessException.
            rootVBox = root.vbox(10.0) {
                buildRootContent(this)
            }
            previousMeasurement = root.addFAB(
                MaterialDesignA.ARROW_LEFT,
                null,
                Theming.getColorWhiteBoxBackgroundTransparent(),
                bgc = Theming.getColorBoxBackgroundTransparent(),
                onLocateOnScreen = false
            ).also {
                StackPane.setAlignment(it, Pos.CENTER_LEFT)
                StackPane.setMargin(it, insets(left = 15))
                it.styleClass.add("transparent")
                // Bound to visibility so that a hidden arrow also drops out of layout instead of
                // keeping its place.
                it.managedProperty().bind(it.visibleProperty())
                // The controller is looked up on each click rather than captured when the button
                // is built.
                it.action {
                    getController().previous()
                }
            }
            nextMeasurement = root.addFAB(
                MaterialDesignA.ARROW_RIGHT,
                null,
                Theming.getColorWhiteBoxBackgroundTransparent(),
                bgc = Theming.getColorBoxBackgroundTransparent(),
                onLocateOnScreen = false
            ).also {
                StackPane.setAlignment(it, Pos.CENTER_RIGHT)
                StackPane.setMargin(it, insets(right = 15))
                it.styleClass.add("transparent")
                it.managedProperty().bind(it.visibleProperty())
                // Same as the previous arrow: the controller is resolved at click time.
                it.action {
                    getController().next()
                }
            }
        }.also {
            // This chained call binds tighter than ?:, so it runs only when a new root was just
            // built and never overwrites an existing shadowRoot.
            shadowRoot = it
        }

    private fun Pane.buildRootContent(rootBox: VBox) {}

    private fun Node.buildHeaderRow(box: HBox) {}

    private fun Node.buildGridOne(grid: ResponsiveGrid) {}

    private fun Node.buildGridTwo(grid: ResponsiveGrid) {}

    private fun Node.buildGridThree(grid: ResponsiveGrid) {}

    private val handler = mutableMapOf<String, (Any) -> Any>()

    private fun Pane.createContent() {
        hbox(5.0, Pos.CENTER_LEFT) {
            buildHeaderRow(this)
        }
        // Not attached here; kept as contentPane for later placement
        contentPane = VBox().apply {
            alignment = Pos.TOP_CENTER
            maxWidth = 1000.0
            maxHeight = Double.MAX_VALUE
            GridPane.setHalignment(this, HPos.CENTER)
            vgrow = Priority.ALWAYS
            id = "contentPane"

            children.add(PrettyScrollPane().apply {
                // Kept so the scroll pane can be reached later; it is the same pane that is added
                // to contentPane.
                scroll = this
                // Fitting both width and height makes the container stretch to the viewport
                // instead of keeping its preferred size.
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
                vgrow = Priority.ALWAYS
                container = vbox(spacing = 10.0) {
                    buildContainerContent(this)
                }
            })
        }
        // ResponsiveGrid receives three builder lambdas, each filled by its own buildGrid
        // function.
        dialogContentGrid = ResponsiveGrid({
            buildGridOne(it)
        }, {
            buildGridTwo(it)
        }, {
            buildGridThree(it)
        }
        ).apply {
            id = "dialogContentGrid"
            GridPane.setHalignment(this, HPos.CENTER)
            alignment = Pos.TOP_CENTER
            vgap = 12.0
            paddingLeft = 12.0
            paddingRight = 12.0
            paddingBottom = 6.0
        }

        dialogGrid = ResponsiveContainer().apply {
            // Insets are top, right, bottom, left, so this pads 10 px only on the left and right.
            padding = Insets(0.0, 10.0, 0.0, 10.0)
            setContent(dialogContentGrid)
        }


    }

    private fun Node.buildContainerContent(box: VBox) {

    }

    private fun styleNoteLabel(label: Label) {}

    override var isInitiated: Boolean = false
    /**
     * Null until a result is set.
     */
    private var result: RESULT_TYPE? = null

    /**
     * Supplies the controller used by the previous/next arrows.
     */
    protected abstract fun getController(): BaseResultDetailsController<RESULT_TYPE>
    protected abstract fun VBox.createDetailsContent()


    protected abstract fun RESULT_TYPE.hasPrevious(): Boolean
    protected abstract fun RESULT_TYPE.hasNext(): Boolean

    protected abstract fun Any.onCorrectResultType(op: (RESULT_TYPE) -> Unit)
}
