package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.paddingBottom
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.fx.paddingTop
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.utils.PrettyTextArea
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.model.AppData
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.KeyEvent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.HeaderBar
import javafx.scene.layout.HeaderDragType
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.stage.StageStyle

abstract class BaseResultDetails<RESULT_TYPE>(
    private var isDialog: Boolean = false,
) : UIComponent<Any?, Any?>, Disposable, IsDialog, NamedHandler {

    private var shadowRoot: Pane? = null

    private lateinit var rootVBox: VBox

    private lateinit var dialogHeader: HBox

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

    private var isInitiated: Boolean = false

    internal var result: RESULT_TYPE? = null

    protected fun Pane.createReferenceSystemCard() {
        refSystemCard = createCardPane(
            scaleX = true,
            scaleY = false,
            showHeader = true,
            createBody = { title, icon -> createReferenceSystemCardBody(this@BaseResultDetails, this, title, icon) },
        )

        children.add(refSystemCard.card)
    }

    protected fun Pane.createNotesCard() {
        notesCard = createCardPane(
            scaleX = true,
            scaleY = false,
            showHeader = true,
            createBody = { title, icon -> createNotesCardBody(this@BaseResultDetails, this, title, icon) },
        )
        children.add(notesCard.card)
    }

    private fun small(gridPane: GridPane) {
        if (!isDialog()) return
        gridPane.children.clear()
        gridPane.add(contentPane, 1, 0)
    }

    private fun medium(gridPane: GridPane) {
        if (!isDialog()) return
        gridPane.children.clear()
        gridPane.add(contentPane, 0, 0, 2, 1)
    }

    private fun large(gridPane: GridPane) {
        if (!isDialog()) return
        gridPane.children.clear()
        gridPane.add(contentPane, 0, 0, 3, 1)
    }

    override fun isInitiated(): Boolean = isInitiated
    fun setInitiated(isInitiated: Boolean) {
        this.isInitiated = isInitiated
    }

    fun init(param: Any?) {
        // The flag is set before controller.init, so isInitiated is already true during that call.
        setInitiated(true)
        controller.init()
    }

    override val initParam: Any? get() {
        return null
    }

    override fun build(param: Any?): Pane {
        val rootPane = root

        // Update Controller with current result
        if (param == null) {
            // A null param clears the shown result; the controller still receives the previous
            // one, which may itself be null.
            val oldDetails = result
            result = null
            controller.update(oldDetails)
        } else {
            // In dialog mode the controller is first refreshed with the result it already holds,
            // before any new result is taken over.
            if (isDialog() && result != null) {
                controller.update(result)
            }
            // Take over the new result and pass the previous one to the controller
            param.onCorrectResultType { newResult ->
                if (param == result) return@onCorrectResultType
                val oldDetails = result
                result = newResult
                controller.update(oldDetails)
            }
        }

        // Rebuild the root content, either as dialog or inline
        rootVBox.apply {
            clear()
            if (isDialog()) {
                paddingTop = 0.0
                paddingBottom = 0.0
                paddingLeft = 0.0
                paddingRight = 0.0
                // Light themes use a white background; dark themes use the header bar colour with
                // a matching raster image.
                val color = if (!Theming.theme.isDark) Color.WHITE else Theming.getColorHeaderBar()
                val image =
                    if (!Theming.theme.isDark) "res/bit-raster2x20.png" else "res/bit-raster2x20_dark.png"
                style = "-fx-background-image: url('${image}'); -fx-background-color: ${
                    color.toCSSColor()
                };"

                children.addAll(dialogHeader, dialogGrid)
                // Layout breakpoints on the current grid width: under 400 puts the content in
                // column 1 only, under 875 spans columns 0–1, otherwise columns 0–2. Each variant
                // clears the grid first and does nothing outside dialog mode.
                if (dialogContentGrid.width < 400) small(dialogContentGrid)
                else if (dialogContentGrid.width < 875) medium(dialogContentGrid)
                else large(dialogContentGrid)
            } else {
                // Inline mode drops the dialog background, and the content is only attached once
                // init has run.
                style = ""
                if (isInitiated()) {
                    children.add(contentPane)
                }
            }
        }
        dialogHeader.isVisible = isDialog()
        // Previous and next buttons show only in a dialog whose result has a neighbour; a null
        // result hides both.
        previousMeasurement.isVisible = isDialog() &&
                result?.let { it.hasPrevious() } ?: false
        nextMeasurement.isVisible = isDialog() &&
                result?.let { it.hasNext() } ?: false

        // KeyEvents
        removedKeyEventFilter()
        addKeyEventFilter()

        return rootPane
    }

    override val buildParam: Any? get() {
        return result
    }

    override fun dispose() {
        removedKeyEventFilter()

        controller.dispose()
    }

    private fun addKeyEventFilter() {
        // The handler is kept in root.properties so repeated builds attach at most one
        // KEY_RELEASED handler.
        if (isDialog() && root.properties["keyEventFilter"] == null) {
            val handler =
                EventHandler<KeyEvent> { e -> addKeyEventFilterHandler(details = this, e) }
            root.addEventHandler(KeyEvent.KEY_RELEASED, handler)
            root.properties["keyEventFilter"] = handler
        }
    }

    /**
     * Removes the handler stored under the same key on shadowRoot and clears that entry; nothing
     * happens while shadowRoot is null.
     */
    private fun removedKeyEventFilter() {
        shadowRoot?.let {
            val filter = it.properties["keyEventFilter"]
            (filter as? EventHandler<KeyEvent>)?.let { eventHandler ->
                it.removeEventHandler(KeyEvent.KEY_RELEASED, eventHandler)
            }
            it.properties["keyEventFilter"] = null
        }
    }

    override fun initAndBuild(init: Any?, build: Any?): Pane {
        return super<UIComponent>.initAndBuild(init, build)
    }

    internal val handler: MutableMap<String, (Any?) -> Any?> = mutableMapOf()

    fun <IN, OUT> addHandler(name: String, op: (IN?) -> OUT?) {
        // The cast is unchecked: IN and OUT are erased, so an argument of the wrong type fails
        // inside op when it is invoked.
        handler[name] = op as (Any?) -> Any?
    }

    fun removeHandler(name: String) {
        handler.remove(name)
    }

    companion object {
        private fun createRootContent(details: BaseResultDetails<*>, vbox: VBox) {
            with(details) { vbox.createContent() }
        }

        private fun createContentHeader(details: BaseResultDetails<*>, hbox: HBox) {
            details.dialogHeader = hbox
            // Binding managed to visible makes the hidden header take no layout space outside
            // dialog mode.
            hbox.managedProperty().bind(hbox.visibleProperty())
            hbox.id = "header-bar"
            hbox.minHeight = 40.0
            hbox.maxHeight = 40.0
            hbox.paddingAll = 5.0
            hbox.mainDropShadow()

            val stage = inject<AppData>().value.primaryStage
            // overlay is null when there is no primary stage or the stage uses
            // StageStyle.EXTENDED; both cases take the HeaderBar branch.
            val overlay = stage?.takeIf { StageStyle.EXTENDED != it.style }

            if (overlay == null) {
                var draggableArea: Node? = null
                // Extended stage: header bar with system insets and a draggable area
                // ----------------------------------------------------------------------------
                hbox.children.add(
                    HeaderBar().apply {
                        hgrow = Priority.ALWAYS
                        HBox().apply { alignment = Pos.CENTER_LEFT }
                            .also { with(details) { it.leading() } }
                            .also { leading = it }

                        HBox().apply { alignment = Pos.CENTER_LEFT }
                            .also { box -> with(details) { box.center { draggableArea = it } } }
                            .also { center = it }

                        HBox().apply { alignment = Pos.CENTER_LEFT }
                            .also { trailing = it }
                    }.also {
                        // Padding by the system insets keeps the header content clear of the
                        // window controls drawn by the platform.
                        hbox.paddingLeft = it.leftSystemInset.width
                        hbox.paddingRight = it.rightSystemInset.width
                    },
                )
                // ----------------------------------------------------------------------------

                HeaderBar.setPrefButtonHeight(stage, 40.0)

                // Only the node handed out by center becomes draggable; if center never passes
                // one, the header has no drag area.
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
                    hbox.leading()
                    hbox.center()
                }
            }
        }
    }
}
