/*
 * Builds the detail view for one result, shown either inline or as a dialog; subclasses supply the
 * result type, the controller and extra detail cards. The root StackPane is built once, on first
 * read. It holds a VBox and two floating previous/next buttons. Each build() call clears that VBox
 * and refills it with either the header and responsive grid or just the content pane. The card
 * builders assign many lateinit label fields that the controller and subclasses fill later, so
 * each field is usable only after its create*Card call has run. Companion helpers take the
 * instance explicitly and use with(details) to reach its private member extensions; navigation,
 * keys, notes saving and detail buttons forward to the controller.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.paddingBottom
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.fx.paddingTop
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.utils.PrettyTextArea
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.fx.addFAB
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.ui.CustomProgressBar
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.ResponsiveGrid
import javafx.event.EventHandler
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.HeaderBar
import javafx.scene.layout.HeaderDragType
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.StageStyle
import org.koin.java.KoinJavaComponent.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

/**
 * isDialog is read on every build() call to choose between the dialog layout (header, background,
 * responsive grid) and the inline layout (content pane only). It is a var, so the same instance
 * can switch modes between builds.
 */
abstract class BaseResultDetails<RESULT_TYPE>(
    override var isDialog: Boolean = false
) : UIComponent<Any, Any>, Disposable, IsDialog, NamedHandler {
    companion object {
        /**
         * Name under which a close callback can be registered in the handler map through
         * addHandler.
         */
        const val HANDLER_CLOSE = "close"

        /**
         * Like the other companion helpers, this takes the instance explicitly and enters it with
         * with(details), because the card builders it calls are private member extensions of
         * BaseResultDetails.
         */
        private fun createReferenceSystemCardBody(details: BaseResultDetails<*>, vbox: VBox, title: Label, icon: Label) {
            with(details) { vbox.fillReferenceSystemCard(title, icon) }
        }

        // The notes card: a save button in the header, the text area below.
        private fun createNotesCardBody(details: BaseResultDetails<*>, vbox: VBox, title: Label, icon: Label) {
            with(details) {
                title.text = "Notes"
                icon.graphic = HBox(3.0).apply {
                    // Shifts the header icon box 2 px down.
                    translateY = 2.0
                    alignment = Pos.CENTER
                    // notesSaveButton is assigned only here, so it exists only once
                    // createNotesCard has run; styleNotesButton wires its click to
                    // controller.onSaveNotes.
                    notesSaveButton = materialButton(MaterialDesignC.CONTENT_SAVE_OUTLINE, iconSize = 16) {
                        styleNotesButton(this)
                    }
                }
                vbox.maxWidth = Double.MAX_VALUE
                // The stack pane holds a content grid whose text area fillNotesGrid stores in
                // notesTextArea.
                notesWrapper = vbox.stackpane { fillNotesStack() }
            }
        }

        // Alt+Left / Alt+Right step to the previous / next result
        private fun addKeyEventFilterHandler(details: BaseResultDetails<*>, e: KeyEvent) {
            // Key releases without Alt return early and are not consumed.
            if (!e.isAltDown) {
                return
            }
            // Main and keypad arrow codes are treated alike; the event is consumed only when a
            // navigation call was made, so all other keys keep propagating.
            when (e.code) {
                KeyCode.LEFT, KeyCode.KP_LEFT -> details.controller.previous().also { e.consume() }
                KeyCode.RIGHT, KeyCode.KP_RIGHT -> details.controller.next().also { e.consume() }
                else -> {}
            }
        }

        /**
         * Fills the root VBox with the header row; contentPane, dialogContentGrid and dialogGrid
         * are created as a side effect but left for build() to attach.
         */
        private fun createRootContent(details: BaseResultDetails<*>, vbox: VBox) {
            with(details) { vbox.createContent() }
        }

        private fun createContentHeader(details: BaseResultDetails<*>, hbox: HBox) {
            // dialogHeader is stored so build() can re-add it after clearing rootVBox and toggle
            // its visibility.
            details.dialogHeader = hbox
            // Binding managed to visible lets build() hide the header in inline mode without it
            // keeping its 40 px of space.
            hbox.managedProperty().bind(hbox.visibleProperty())
            hbox.id = "header-bar"
            hbox.minHeight = 40.0
            hbox.maxHeight = 40.0
            hbox.paddingAll = 5.0
            hbox.mainDropShadow()

            // The stage comes from the Koin-injected AppData. overlay is the stage only when its
            // style is not EXTENDED, so a null overlay means either an extended stage or no stage
            // at all.
            val stage = inject<AppData>(AppData::class.java).value.primaryStage
            val overlay = stage?.takeIf { StageStyle.EXTENDED != it.style }

            // For an extended stage, and also when no stage is known, the header content is
            // wrapped in a HeaderBar with separate leading, center and trailing boxes.
            if (overlay == null) {
                var draggableArea: Node? = null
                // Extended stage: header bar with system insets and a draggable area
                // ----------------------------------------------------------------------------
                hbox.children.add(
                    HeaderBar().apply {
                        hgrow = Priority.ALWAYS
                        // The leading box gets the back button, spacer and title label from
                        // leading(), then becomes the HeaderBar's leading node.
                        HBox().apply { alignment = Pos.CENTER_LEFT }
                            .also { with(details) { it.leading() } }
                            .also { leading = it }

                        // center() hands its growing region to the callback, which captures it in
                        // draggableArea for the drag type set below.
                        HBox().apply { alignment = Pos.CENTER_LEFT }
                            .also { box -> with(details) { box.center { draggableArea = it } } }
                            .also { center = it }

                        // The trailing box is created empty.
                        HBox().apply { alignment = Pos.CENTER_LEFT }
                            .also { trailing = it }
                    }.also {
                        // The header takes the HeaderBar's left and right system inset widths as
                        // its own horizontal padding.
                        hbox.paddingLeft = it.leftSystemInset.width
                        hbox.paddingRight = it.rightSystemInset.width
                    },
                )
                // ----------------------------------------------------------------------------

                stage?.let { HeaderBar.setPrefButtonHeight(it, 40.0) }

                // Marks the center region as a DRAGGABLE_SUBTREE so the window can be dragged by
                // it; draggableArea stays null only if center() never invoked its callback.
                draggableArea?.let {
                    HeaderBar.setDragType(
                        it,
                        HeaderDragType.DRAGGABLE_SUBTREE
                    )
                }

            } else {
                // Regular stage decoration: header content placed directly
                // ----------------------------------------------------------------------------
                with(details) {
                    // Here the back button, spacer, title and growing region go straight into the
                    // header hbox; center() gets its default no-op callback, so no drag type is
                    // set.
                    hbox.leading()
                    hbox.center()
                }
            }
        }
    }

    /**
     * Cache for the lazily built root; null until root is first read. removedKeyEventFilter reads
     * this field rather than root, so it never triggers the build.
     */
    private var shadowRoot: Pane? = null
    /**
     * Floating navigation buttons, shown only in dialog mode when the current result has a
     * neighbour in that direction.
     */
    internal lateinit var previousMeasurement: Button
    internal lateinit var nextMeasurement: Button
    /**
     * The VBox inside the root that build() clears and refills on every call.
     */
    private lateinit var rootVBox: VBox
    private lateinit var dialogHeader: HBox
    internal lateinit var dialogTitle: Label
    /**
     * dialogGrid is the ResponsiveContainer around dialogContentGrid; both exist once the root is
     * built and are attached only in dialog mode.
     */
    internal lateinit var dialogGrid: Pane
    internal lateinit var dialogContentGrid: GridPane
    /**
     * contentPane wraps the scroll pane holding the result list and detail cards; build() places
     * it in rootVBox when inline, while small, medium and large move it into dialogContentGrid.
     */
    internal lateinit var contentPane: Pane
    internal lateinit var scroll: PrettyScrollPane
    internal lateinit var emptyCard: CardPane
    internal lateinit var emptyLabel: Label
    internal lateinit var container: VBox

    /**
     * Fields prefixed m belong to the measurement card and are assigned only when
     * createMeasurementCard runs; reading one earlier throws UninitializedPropertyAccessException.
     */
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
     * Grid row for the limitations box. buildMeasurementCard sets it to the row after the last
     * measurement or additional row, which is 6 when no rows are added.
     */
    private var mLimitationsRow: Int = 0
    /**
     * A single box instance is reused: addLimitationsRow clears it and re-adds it, so its children
     * never pile up across calls.
     */
    private var mLimitationsBox: VBox = VBox(10.0).apply {
        alignment = Pos.TOP_LEFT
        prefHeight = 100.0
        maxHeight = Double.MAX_VALUE
        paddingAll = 5.0
        paddingBottom = 8.0
    }

    /**
     * Fields prefixed c belong to the connection card and are assigned in the three-argument
     * fillConnectionCard.
     */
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
     * Default row for the connection note; set to 15 once fillConnectionCard has laid out its
     * fixed rows.
     */
    private var cNoteRow: Int = 0
    private lateinit var cNoteLabel: Label
    /**
     * Like the limitations box, this box and its label are created once per instance and moved in
     * and out of cGrid by the note-row methods.
     */
    private var cNoteBox: VBox = VBox(10.0).apply {
        alignment = Pos.TOP_LEFT
        maxWidth = Double.MAX_VALUE
        maxHeight = Double.MAX_VALUE
        GridPane.setHgrow(this, Priority.ALWAYS)
        GridPane.setFillWidth(this, true)
        GridPane.setFillHeight(this, true)
        // label {} adds the note label as the box's only child and stores it in cNoteLabel, which
        // addConnectionNoteRow later reconfigures.
        cNoteLabel = label {
            styleNoteLabel(this)
        }
    }

    /**
     * Fields prefixed r and tr belong to the reference system card, including its traceroute grid;
     * the notes fields that follow are assigned by createNotesCard.
     */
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
            // Building rootVBox runs createContent, which creates the header, content pane and
            // grids and so initializes the lateinit fields that build() uses.
            rootVBox = root.vbox(10.0) {
                buildRootContent(this)
            }
            // Both floating buttons sit on top of rootVBox in the StackPane, 15 px in from the
            // left or right edge.
            previousMeasurement = root.addFAB(
                MaterialDesignA.ARROW_LEFT,
                null,
                Theming.getColorWhiteBoxBackgroundTransparent(),
                shapeFill = Theming.getColorBoxBackgroundTransparent(),
            ).also {
                StackPane.setAlignment(it, Pos.CENTER_LEFT)
                StackPane.setMargin(it, insets(left = 15))
                it.styleClass.add("transparent")
                // managed follows visible, so a hidden button leaves no layout gap.
                it.managedProperty().bind(it.visibleProperty())
                it.action {
                    controller.previous()
                }
            }
            nextMeasurement = root.addFAB(
                MaterialDesignA.ARROW_RIGHT,
                null,
                Theming.getColorWhiteBoxBackgroundTransparent(),
                shapeFill = Theming.getColorBoxBackgroundTransparent(),
            ).also {
                StackPane.setAlignment(it, Pos.CENTER_RIGHT)
                StackPane.setMargin(it, insets(right = 15))
                it.styleClass.add("transparent")
                it.managedProperty().bind(it.visibleProperty())
                it.action {
                    controller.next()
                }
            }
        }.also {
            // The cache is set only after the whole tree is built, and the elvis branch runs only
            // on the first read.
            shadowRoot = it
        }

    private fun Pane.buildRootContent(rootBox: VBox) = createRootContent(this@BaseResultDetails, rootBox)

    private fun Node.buildHeaderRow(box: HBox) = createContentHeader(this@BaseResultDetails, box)

    /**
     * These adapters bind the small, medium and large layouts to the three callbacks that
     * ResponsiveGrid takes.
     */
    private fun Node.buildGridOne(grid: ResponsiveGrid) = smallGridLayout(grid)

    private fun Node.buildGridTwo(grid: ResponsiveGrid) = mediumGridLayout(grid)

    private fun Node.buildGridThree(grid: ResponsiveGrid) = largeGridLayout(grid)

    private fun Pane.createContent() {
        // This header row is added to the pane here, but build() clears rootVBox before showing
        // anything, so only the stored dialogHeader reappears, and only in dialog mode.
        hbox(5.0, Pos.CENTER_LEFT) {
            buildHeaderRow(this)
        }
        // Not attached here; kept as contentPane for later placement
        contentPane = VBox().apply {
            alignment = Pos.TOP_CENTER
            // The content column is capped at 1000 px wide and centred in its grid cell.
            maxWidth = 1000.0
            maxHeight = Double.MAX_VALUE
            GridPane.setHalignment(this, HPos.CENTER)
            vgrow = Priority.ALWAYS
            id = "contentPane"

            children.add(PrettyScrollPane().apply {
                scroll = this
                // Fitting width and height makes the inner container stretch with the scroll pane,
                // so the result list card can fill the height.
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
                vgrow = Priority.ALWAYS
                // container receives the result list card first, then the cards added by the
                // subclass's createDetailsContent.
                container = vbox(spacing = 10.0) {
                    buildContainerContent(this)
                }
            })
        }
        // ResponsiveGrid takes the callbacks in small, medium, large order; each one only
        // repositions contentPane, and only in dialog mode.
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

        // ResponsiveContainer wraps the grid with 10 px horizontal padding; this is the node
        // build() adds to rootVBox in dialog mode.
        dialogGrid = ResponsiveContainer().apply {
            padding = Insets(0.0, 10.0, 0.0, 10.0)
            content = dialogContentGrid
        }


    }

    private fun Node.buildContainerContent(box: VBox) = box.buildResultList()

    private fun styleNoteLabel(label: Label) = label.setupNoteLabel()

    /**
     * Set by init(); in inline mode build() attaches contentPane only once this is true.
     */
    override var isInitiated: Boolean = false
    /**
     * The result currently shown. Its old value is handed to controller.update when it is replaced
     * or cleared, and it is returned as buildParam.
     */
    internal var result: RESULT_TYPE? = null

    /**
     * Subclasses supply the controller that receives result updates, navigation and button
     * actions.
     */
    protected abstract val controller: BaseResultDetailsController<RESULT_TYPE>
    /**
     * Adds the subclass's cards to container, after the result list card.
     */
    protected abstract fun VBox.createDetailsContent()


    /**
     * build() uses these to decide whether the previous and next buttons are shown.
     */
    protected abstract fun RESULT_TYPE.hasPrevious(): Boolean
    protected abstract fun RESULT_TYPE.hasNext(): Boolean

    /**
     * Runs op with the value as RESULT_TYPE when it has the right type; if op does not run,
     * build() leaves result unchanged.
     */
    protected abstract fun Any.onCorrectResultType(op: (RESULT_TYPE) -> Unit)

    /**
     * Builds the card with a header and appends it to this pane; refSystemCard and the r and tr
     * fields are usable only after this.
     */
    protected fun Pane.createReferenceSystemCard() {
        refSystemCard = createCardPane(
            showHeader = true,
            op = { title, icon -> createReferenceSystemCardBody(this@BaseResultDetails, this, title, icon) },
        )

        children.add(refSystemCard.card)
    }

    protected fun Pane.createNotesCard() {
        notesCard = createCardPane(
            showHeader = true,
            op = { title, icon -> createNotesCardBody(this@BaseResultDetails, this, title, icon) },
        )
        children.add(notesCard.card)
    }

    /**
     * Small layout: the grid's children are removed and contentPane goes into column 1, row 0,
     * without spanning. Returning early outside dialog mode stops the grid from taking
     * contentPane, which would pull it out of rootVBox because a node has one parent.
     */
    private fun small(gridPane: GridPane) {
        if (!isDialog) return
        gridPane.children.clear()
        gridPane.add(contentPane, 1, 0)
    }

    /**
     * Medium layout: contentPane spans two columns starting at column 0.
     */
    private fun medium(gridPane: GridPane) {
        if (!isDialog) return
        gridPane.children.clear()
        gridPane.add(contentPane, 0, 0, 2, 1)
    }

    /**
     * Large layout: contentPane spans three columns starting at column 0.
     */
    private fun large(gridPane: GridPane) {
        if (!isDialog) return
        gridPane.children.clear()
        gridPane.add(contentPane, 0, 0, 3, 1)
    }

    override fun init(param: Any?) {
        // The component is marked initiated before the controller's init, so later builds attach
        // the content pane inline.
        isInitiated = true
        controller.init()
    }

    override val initParam: Any? get() {
        return null
    }

    override fun build(param: Any?): Pane {
        // Reading root first ensures the whole node tree, including rootVBox and the header,
        // exists before anything below touches it.
        val rootPane = root

        // Update Controller with current result
        if (param == null) {
            // A null param clears the result and hands the old one to the controller.
            val oldDetails = result
            result = null
            controller.update(oldDetails)
        } else {
            // In dialog mode the current result is pushed to the controller again before the param
            // is checked, so a rebuild with the same result still updates the controller.
            if (isDialog && result != null) {
                controller.update(result)
            }
            // Take over the new result and pass the previous one to the controller
            param.onCorrectResultType { newResult ->
                if (param == result) return@onCorrectResultType
                // The swap runs only for a param not equal to the current result; update then
                // receives the replaced result, null on the first call.
                val oldDetails = result
                result = newResult
                controller.update(oldDetails)
            }
        }

        // Rebuild the root content, either as dialog or inline
        rootVBox.apply {
            // Clearing first means repeated builds never duplicate the header, grid or content
            // pane.
            clear()
            if (isDialog) {
                paddingTop = 0.0
                paddingBottom = 0.0
                paddingLeft = 0.0
                paddingRight = 0.0
                // Light themes get white with the light raster image; dark themes get the header
                // bar colour with the dark raster image, both applied as inline CSS.
                val color = if (!Theming.theme.isDark) Color.WHITE else Theming.getColorHeaderBar()
                val image =
                    if (!Theming.theme.isDark) "res/bit-raster2x20.png" else "res/bit-raster2x20_dark.png"
                style = "-fx-background-image: url('${image}'); -fx-background-color: ${
                    color.toCSSColor()
                };"

                children.addAll(dialogHeader, dialogGrid)
                // The layout follows the grid's current width. For example, 600 px is not below
                // 400 but is below 875, so medium spans contentPane over two columns. Before the
                // first layout pass the width is 0, which gives small.
                if (dialogContentGrid.width < 400) small(dialogContentGrid)
                else if (dialogContentGrid.width < 875) medium(dialogContentGrid)
                else large(dialogContentGrid)
            } else {
                // Inline mode drops the dialog background style and shows only contentPane, and
                // only once init() has run; the header stays out of rootVBox.
                style = ""
                if (isInitiated) {
                    children.add(contentPane)
                }
            }
        }
        // Through the binding in createContentHeader, this also sets whether the header takes
        // layout space.
        dialogHeader.isVisible = isDialog
        // With no result both arrows stay hidden. In a dialog where hasPrevious is false and
        // hasNext is true, only the right arrow shows.
        previousMeasurement.isVisible = isDialog &&
                result?.let { it.hasPrevious() } ?: false
        nextMeasurement.isVisible = isDialog &&
                result?.let { it.hasNext() } ?: false

        // KeyEvents
        removedKeyEventFilter()
        // Removing before adding keeps at most one key handler on the root, and leaves none after
        // a switch from dialog to inline mode.
        addKeyEventFilter()

        return rootPane
    }

    override val buildParam: Any? get() {
        return result
    }

    override fun dispose() {
        // Removes the key handler without building the root, then disposes the controller.
        removedKeyEventFilter()

        controller.dispose()
    }

    private fun addKeyEventFilter() {
        // The handler is stored in root.properties under keyEventFilter. The entry marks it as
        // installed and lets removedKeyEventFilter remove the same instance. It listens for
        // KEY_RELEASED events on the root.
        if (isDialog && root.properties["keyEventFilter"] == null) {
            val handler =
                EventHandler<KeyEvent> { e -> addKeyEventFilterHandler(details = this, e) }
            root.addEventHandler(KeyEvent.KEY_RELEASED, handler)
            root.properties["keyEventFilter"] = handler
        }
    }

    private fun removedKeyEventFilter() {
        // Works from shadowRoot, so nothing happens if the root was never built.
        shadowRoot?.let {
            val filter = it.properties["keyEventFilter"]
            (filter as? EventHandler<KeyEvent>)?.let { eventHandler ->
                it.removeEventHandler(KeyEvent.KEY_RELEASED, eventHandler)
            }
            // Clearing the entry lets addKeyEventFilter install a fresh handler on the next dialog
            // build.
            it.properties["keyEventFilter"] = null
        }
    }

    override fun initAndBuild(init: Any?, build: Any?): Pane {
        // super<UIComponent> selects UIComponent's implementation of initAndBuild.
        return super<UIComponent>.initAndBuild(init, build)
    }

    /**
     * Named callbacks keyed by name; registering an existing name replaces its callback.
     */
    internal val handler: MutableMap<String, (Any?) -> Any?> = mutableMapOf()

    fun <OUT> addHandler(name: String, op: (Any?) -> OUT?) {
        // The op is stored under an unchecked cast to (Any?) -> Any?, so callbacks with any output
        // type share one map.
        handler[name] = op as (Any?) -> Any?
    }

    fun removeHandler(name: String) {
        handler.remove(name)
    }

    protected fun Pane.createMeasurementCard(additionalRow: GridPane.(row: Int) -> Int = keepRow) {
        // additionalRow receives row 5, the Secure row already in use, and must return the last
        // row it used; the default keepRow returns it unchanged.
        measurementCard = createCardPane(showHeader = true, op = buildMeasurementCard(additionalRow))
        children.add(measurementCard.card)
    }

    protected fun Pane.createConnectionCard() {
        // The card body is built by the VBox extension fillConnectionCard, which passes its grid
        // to the three-argument overload.
        connectionCard = createCardPane(showHeader = true) { title, icon -> fillConnectionCard(title, icon) }
        children.add(connectionCard.card)
    }

    // The header's leading part: back button, spacer and the dialog title.
    private fun HBox.leading() {
        stackpane { buildLeadingStack() }
        region { setLeadingSpacer() }
        dialogTitle = label { styleLeadingTitle() }
    }

    // The header's centre part: a growing region, handed out as the draggable area.
    private fun HBox.center(setDraggableArea: (Region) -> Unit = nodeApplyEmptyLambda) {
        // setCenterRegion returns a receiver lambda, which the trailing () invokes inside region
        // {}; the region then grows horizontally and is passed to setDraggableArea.
        region { setCenterRegion(setDraggableArea)() }
    }

    // The limitations box takes the first free row below the measurement rows.
    fun addLimitationsRow(op: VBox.() -> Unit) {
        removeLimitationsRow()
        // Clears and detaches the box before re-adding it, so it sits once in column 0, spanning
        // two columns at mLimitationsRow, with only the children op adds; with no additional rows
        // that is row 6.
        mContentGrid.add(0, mLimitationsRow, 2, 1) { mLimitationsBox.also { box -> op(box) } }
    }

    fun removeLimitationsRow() {
        // Clearing the children drops whatever the previous op added, even though the box itself
        // is reused.
        mLimitationsBox.children.clear()
        mContentGrid.children.remove(mLimitationsBox)
    }

    fun addConnectionNoteRow(row: Int? = null, op: Label.() -> Unit) {
        // The note box goes into column 1 only, at the given row or cNoteRow (15 by default); op
        // configures the shared cNoteLabel rather than a new label.
        removeConnectionNoteRow()
        cGrid.add(1, row ?: cNoteRow) {
            cNoteLabel.apply {
                op()
            }
            cNoteBox
        }
    }

    fun removeConnectionNoteRow() {
        // Only detaches the box; the label keeps its last text until an op sets new text.
        cGrid.children.remove(cNoteBox)
    }

    /**
     * Each getter call returns a new lambda; this one fills the scroll container and needs scroll
     * already set, which createContent does just before.
     */
    private val buildResultList : VBox.() -> Unit
        get() {
            return {
                adjustScrollSpeed(scroll)
                styleClass += "transparent-pane"
                setPaddingAll(2.0)

                // The result list card cannot collapse and fills the available height; its body is
                // only the centred, wrapping Empty label.
                createCardPane(
                    "Result List",
                    fillHeight = true,
                    collapsible = false,
                    op = { _, _ ->

                        emptyLabel = label("Empty") {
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
                    emptyCard = it
                    children += it.card
                    // the card is only shown while the empty label is visible
                    it.card.managedProperty().bind(emptyLabel.managedProperty())
                    it.card.visibleProperty().bind(emptyLabel.visibleProperty())
                }

                // Subclass cards follow the result list card in container.
                createDetailsContent()
            }
        }

    private val smallGridLayout : (ResponsiveGrid) -> Unit
        get() {
            // Each layout getter returns a lambda that forwards the grid to small, medium or
            // large.
            return { small(it) }
        }

    private val mediumGridLayout : (ResponsiveGrid) -> Unit
        get() {
            return { medium(it) }
        }

    private val largeGridLayout : (ResponsiveGrid) -> Unit
        get() {
            return { large(it) }
        }

    private val buildLeadingStack : StackPane.() -> Unit
        get() {
            return {
                alignment = Pos.CENTER
                minWidth = 50.0
                // Back button whose action calls controller.ok().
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
                // The title label can grow to take the remaining header width and carries the
                // material-button and no-focus style classes.
                id = "label-title"
                styleClass += "material-button"
                styleClass += "no-focus"
                alignment = Pos.CENTER
                maxWidth = Double.MAX_VALUE
            }
        }

    private fun setCenterRegion(setDraggableArea: (Region) -> Unit): Region.() -> Unit {
        return {
            setHgrow(Priority.ALWAYS)
            setDraggableArea(this)
        }
    }

    /**
     * Default draggable-area callback, used when the header is not inside a HeaderBar.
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

        // Returns the card body builder; it creates mIconBox empty and stores the content grid in
        // mContentGrid for addLimitationsRow.
        return { title, icon ->
            title.text = "Measurement"
            icon.graphic = HBox(3.0).apply {
                this@BaseResultDetails.mIconBox = this@apply
                alignment = Pos.CENTER
            }

            maxWidth = Double.MAX_VALUE

            // Title labels go in column 0 and values in column 1; lastRow++ on each value moves to
            // the next row, giving Series 0, User ID 1, Date 2, Time 3 and App Version 4.
            cardContentGrid(FXSize(200.0, max = 250.0)) { _, _ ->
                mContentGrid = this
                maxWidth = Double.MAX_VALUE

                var lastRow = 0

                add(0, lastRow) {
                    Label().apply {
                        mSeriesTitle = this
                        text = "Series"
                    }
                }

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
                        translateX = -3.0
                        text = "--"
                        // Clicking the user ID link calls controller.onUserId().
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

                // The Secure value does not advance lastRow, so additionalContent receives 5, a
                // row already in use, and must return the last row it fills.
                add(1, lastRow) {
                    Label().apply {
                        mSecureValue = this
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                // With keepRow, 5 comes back and the increment gives 6, so limitations land in row
                // 6. If additionalContent adds rows 6 and 7 and returns 7, limitations go to row
                // 8.
                lastRow = additionalContent(lastRow)
                lastRow++

                mLimitationsRow = lastRow
            }
        }
    }

    /**
     * Default additionalRow: adds nothing and returns the row unchanged.
     */
    private val keepRow : GridPane.(Int) -> Int
        get() { return { it } }

    private val setupNoteLabel : Label.() -> Unit
        get() {
            return {
                // The note label wraps without an upper bound on width or height and starts with
                // the text --.
                wrapping(
                    FXSize(0, max = Double.MAX_VALUE),
                    FXSize(Double.NEGATIVE_INFINITY, -1.0, Double.MAX_VALUE),
                )
                text = "--"
            }
        }

    // Each row holds a title in column 0 and its value in column 1; the Wi-Fi values
    // are only shown while their title is visible.
    private fun fillConnectionCard(cardContentGrid: GridPane, dialogWidth: FXSize, dialogHeight: FXSize) {
        cardContentGrid.apply {
            maxWidth = Double.MAX_VALUE

            var row = 0
            add(0, row) {
                Label().apply {
                    cTypeTitle = this
                    text = "Connection Type"
                }
            }
            add(1, row) {
                Label().apply {
                    cTypeValue = this
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row++, 2, 1) { cardContentSeparator }

            add(0, row) {
                Label().apply {
                    cWifiRadioTypeTitle = this
                    // Each Wi-Fi title's managed flag follows its visibility, and each value
                    // follows its title's visibility, so hiding one title removes the whole row.
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Radio Type"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiRadioTypeValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiRadioTypeTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiBandTitle = this
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Band"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiBandValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiBandTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiChannelTitle = this
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Channel"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiChannelValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiChannelTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiBitrateRecTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Wlan receive rate"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiBitrateRecValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiBitrateRecTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiBitrateTransTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Wlan transmit rate"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiBitrateTransValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiBitrateTransTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiSignalStrengthTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Signal Strength"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiSignalStrengthValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiSignalStrengthTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(1, row++) {
                // The signal bar gets its own row 8 in column 1, under the strength value; it
                // starts at progress 0 in the security dark colour.
                CustomProgressBar().apply {
                    cWifiSignalStrengthBar = this
                    setCornerRadius(6.0)
                    setBarHeight(5.0)
                    cWifiSignalStrengthBar.setProgress(0.0)
                    cWifiSignalStrengthBar.setProgressColor(Theming.colorSecurityDark)
                    managedProperty().bind(visibleProperty())
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                }
            }

            add(0, row) {
                Label().apply {
                    cWifiNetworkCountTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Number of wlan networks"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiNetworkCountValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiNetworkCountTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiSameNetworkChannelCountTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "Number of same wlan channel"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiSameNetworkChannelCountValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiSameNetworkChannelCountTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiNeighborNetworkChannelCountTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Number of neighbor wlan channel"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiNeighborNetworkChannelCountValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiNeighborNetworkChannelCountTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            // The button shares its row with the separator below it
            add(1, row) {
                Button().apply {
                    cWifiShowDetails = this
                    styleClass.add("secondary")
                    text = "Show Details..."
                    this.managedProperty().bind(this.visibleProperty())
                    action {
                        controller.showWifiEnvironmentDetails()
                    }
                }
            }

            add(0, row++, 2, 1) {
                // cIpSeparator sits at row 12, shared with the button, after which row moves on to
                // 13; its managed flag follows its visibility.
                cIpSeparator = cardContentSeparator.apply {
                    this.managedProperty().bind(this.visibleProperty())
                }
                cIpSeparator
            }

            add(0, row) {
                Label().apply {
                    cDeviceIpTitle = this
                    text = "Device IP"
                }
            }
            add(1, row) {
                Label().apply {
                    cDeviceIpValue = this
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cPublicIpTitle = this
                    text = "Public IP"
                }
            }
            add(1, row) {
                Label().apply {
                    cPublicIpValue = this
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            // After Public IP at row 14 this gives cNoteRow = 15, the default row for
            // addConnectionNoteRow.
            row++
            cNoteRow = row
        }
    }

    // *** COMPONENTS ***

    // connection

    private fun VBox.fillConnectionCard(title: Label, icon: Label) {
        title.text = "Connection"
        icon.graphic = HBox(3.0).apply {
            cIconBox = this
            alignment = Pos.CENTER
        }
        maxWidth = Double.MAX_VALUE
        // The grid builder's width and height are force-unwrapped, so cardContentGrid must pass
        // non-null sizes here or a NullPointerException is thrown.
        cGrid = cardContentGrid(
            FXSize(min = 200.0, max = 250.0),
            FXSize(max = Double.MAX_VALUE)
        ) { w, h -> fillConnectionCard(this, w!!, h!!) }
    }

    // reference system

    private fun styleReferenceInfoLabel(label: Label) {
        // Inline CSS turns the label into a small rounded badge with white 9 pt text on a coloured
        // background.
        label.style = """-fx-border-color: -box-background; -fx-border-radius: 10; -fx-background-color: -new-color-itr; -fx-background-radius: 10;-fx-padding: 2 3 2 3; -fx-text-fill: white; -fx-font-size: 9.0;"""
        // Shifts the badge 10 px left of its current offset.
        label.translateX -= 10
    }

    private fun GridPane.fillReferenceSystemGrid() {
        maxWidth = Double.MAX_VALUE
        var row = 0

        add(0, row) {
            Label().apply {
                // In this grid visible follows managed, the reverse of the other cards. The
                // Server, Town and Country rows are hidden by setting isManaged to false; setting
                // isVisible directly fails because the property is bound.
                visibleProperty().bind(managedProperty())
                rServerNameTitle = this
                text = "Server"
            }
        }
        add(1, row++) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rServerNameValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        // The Host and IP rows have no such binding.
        add(0, row) { Label().apply { rHostnameTitle = this; text = "Host" } }
        add(1, row++) {
            Label().apply {
                rHostnameValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(0, row) { Label().apply { rServerIpTitle = this; text = "IP" } }
        add(1, row++) {
            Label().apply {
                rServerIpValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(0, row) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCityTitle = this
                text = "Town"
            }
        }
        add(1, row++) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCityValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(0, row) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCountryTitle = this
                text = "Country"
            }
        }
        add(1, row++) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCountryValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
    }

    // traceroute

    private fun GridPane.fillTraceRouteGrid() {
        maxWidth = Double.MAX_VALUE
        var row = 0

        // Separator
        add(0, row++, 2, 1) { cardContentSeparator }

        // Layout: separator in row 0, bold header in row 1, hops in row 2 and the details button
        // in column 1, row 3.
        add(0, row++, 2, 1) {
            Label().apply {
                trHeader = this
                styleClass.add("text-bold")
                text = "Traceroute"
            }
        }
        add(0, row) {
            Label().apply {
                trHopsTitle = this
                text = "Hops to Reference System"
                isWrapText = true
            }
        }
        add(1, row++) {
            Label().apply {
                trHopsValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(1, row) {
            Button().apply {
                trShowDetails = this
                styleClass.add("secondary")
                text = "Show Details..."
                // The details button calls controller.showTracerouteDetails().
                action { controller.showTracerouteDetails() }
            }
        }

        // hidden grids take no space in the layout
        managedProperty().bind(visibleProperty())
        // The grid starts hidden, so the card shows only the server rows until traceRouteGrid is
        // made visible.
        isVisible = false
    }

    // reference system card

    private fun VBox.fillReferenceSystemCard(title: Label, icon: Label) {
        title.text = "Reference System"
        icon.graphic = StackPane().apply {
            alignment = Pos.CENTER

            // The icon stacks the server icon with rInfoLabel as a badge on top, and the whole
            // stack is stored in rIconGraphic.
            children.add(createMaterialIcon(MaterialDesignS.SERVER, 16))
            rInfoLabel = label {
                styleReferenceInfoLabel(this)
            }
        }.also { rIconGraphic = it }
        maxWidth = Double.MAX_VALUE
        cardContentGrid(FXSize(min = 200.0, max = 250.0)) { _, _ ->
            fillReferenceSystemGrid()
        }
        // The traceroute grid is a separate content grid from the server grid, stored so its
        // visibility can be switched on its own.
        traceRouteGrid = cardContentGrid(FXSize(min = 200.0, max = 250.0)) { _, _ ->
            fillTraceRouteGrid()
        }
    }

    // notes

    private fun styleNotesButton(materialButton: Button) {
        materialButton.styleClass.addAll("button-transparent", "menu-ltd-effect")
        // A fixed 16 by 16 size matches the button to its 16 px icon.
        materialButton.setMinSize(16.0, 16.0)
        materialButton.setMaxSize(16.0, 16.0)
        materialButton.action { controller.onSaveNotes() }
    }

    private fun GridPane.fillNotesGrid() {
        maxWidth = Double.MAX_VALUE

        // The text area spans both columns of the notes grid with a 150 px minimum height.
        add(0, 0, 2, 1) {
            PrettyTextArea().apply {
                notesTextArea = this
                styleClass.add("notes-textarea")
                minHeight = 150.0
            }
        }
    }

    // notes stack pane

    private fun StackPane.fillNotesStack() {
        cardContentGrid(FXSize(min = 200.0, max = 250.0)) { _, _ ->
            fillNotesGrid()
        }
    }
}
