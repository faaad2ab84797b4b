/*
 * Shows a web page, or an HTML string, inside an injected overlay dialog, either in a card with a
 * close button, under a header bar when full screen, or with no surrounding layout. The
 * companion's show builds the component, passes initAndBuild to OverlayDialog.show, disposes the
 * component once that call returns and hands back its result. build picks the layout and creates a
 * fresh WebView; when a page finishes loading, its load-state listener runs the caller's handlers
 * for elements found by id. Header and card panes are built on first access and cached in nullable
 * backing fields, so later builds reuse them.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.Disposable

import javafx.beans.value.ChangeListener
import javafx.collections.ListChangeListener
import javafx.concurrent.Worker
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.web.WebView

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.w3c.dom.Element
import org.w3c.dom.events.Event
import org.w3c.dom.events.EventTarget

class WebDialog(
    internal val dialogTitleKey: String,
    private val urlToDisplay: String,
    internal val dialog: OverlayDialog,
    private val overrideHtmlContent: String? = null,
    private val overrideWidth: FXSize? = null,
    private val overrideHeight: FXSize? = null,
    private val fullScreen: Boolean = false,
    private val noShell: Boolean = false,
    private val noScrollBars: Boolean = false,
    private val handleElementById: Map<String, (Element, OverlayDialog, WebDialog) -> Unit> = emptyMap(),
    private val onClickOnElementById: Map<String, (Event, OverlayDialog, WebDialog) -> Unit> = emptyMap(),
) : UIComponent<Any, Any>, Disposable {
    companion object : KoinComponent {
        /**
         * Returns whatever OverlayDialog.show returns; dispose is called right after that call
         * returns, which detaches the load-state listener from the WebView.
         */
        fun show(
            dialogTitleKey: String,
            urlToDisplay: String,
            overrideHtmlContent: String? = null,
            overrideWidth: FXSize? = null,
            overrideHeight: FXSize? = null,
            fullScreen: Boolean = false,
            noShell: Boolean = false,
            noScrollBars: Boolean = false,
            handleElementById: Map<String, (Element, OverlayDialog, WebDialog) -> Unit> = emptyMap(),
            onClickOnElementById: Map<String, (Event, OverlayDialog, WebDialog) -> Unit> = emptyMap(),
        ): Boolean? {
            val dialog : OverlayDialog by inject()
            val ui =
                WebDialog(
                    dialogTitleKey,
                    urlToDisplay,
                    dialog,
                    overrideHtmlContent,
                    overrideWidth,
                    overrideHeight,
                    fullScreen,
                    noShell,
                    noScrollBars,
                    handleElementById,
                    onClickOnElementById,
                )

            val dialogResult: Boolean? =
                if (fullScreen) {
                    // Full screen passes pref -1.0 and max Double.MAX_VALUE on both axes instead
                    // of the component's width and height.
                    dialog.show(
                        width = FXSize(pref = -1.0, max = Double.MAX_VALUE),
                        height = FXSize(pref = -1.0, max = Double.MAX_VALUE),
                    ) {

                        ui.initAndBuild()
                    }
                } else {
                    dialog.show(ui.sizeWidth, ui.sizeHeight) { ui.initAndBuild() }
                }
            ui.dispose()
            return dialogResult
        }
    }

    /**
     * Lazy, so the controller is created on first use, in init or in a close action.
     */
    private val controller: WebDialogController by lazy { WebDialogController(this) }
    /**
     * Default width (640 for all three values) and height (480 for all three), used only when no
     * override is given.
     */
    private val size = FXSize(640, 640, 640) to FXSize(480, 480, 480)

    /**
     * Backing caches for the lazily built panes; null until the matching getter first runs.
     */
    private var shadowRoot: Pane? = null
    private var shadowDialogHeader: Pane? = null
    private var shadowDialogCard: CardPane? = null
    /**
     * These lateinit views are assigned inside the dialogHeader, dialogCard and buttonBar
     * builders, so reading them before those builders have run throws.
     */
    internal    lateinit var dialogHeaderTitle: Label
    internal        lateinit var dialogCardTitle: Label
    internal        lateinit var dialogCardContent: VBox
    internal        lateinit var closeButton: Button

    private var webView: WebView? = null

    /**
     * Kept so dispose can remove the listener from the engine's load worker.
     */
    private var workerStateListener: ChangeListener<Worker.State>? = null

    override var isInitiated: Boolean = false

    private val sizeWidth: FXSize
        get() = overrideWidth ?: size.first

    /**
     * Each bound that is present is reduced by 10 and null bounds stay null; for example, the
     * default pref of 640 becomes 630.
     */
    private val sizeWidthInner: FXSize
        get() =
            sizeWidth.copy(
                min = sizeWidth.min?.let { it.toDouble() - 10 },
                pref = sizeWidth.pref?.let { it.toDouble() - 10 },
                max = sizeWidth.max?.let { it.toDouble() - 10 },
            )

    private val sizeHeight: FXSize
        get() = overrideHeight ?: size.second

    private val root: Pane
        get() =
            shadowRoot ?: VBox().apply {
                // Reading these only forces creation and caching, which also assigns the lateinit
                // labels; build decides which of them actually become children of root.
                dialogHeader
                dialogCard
                shadowRoot = this
            }

    private val dialogHeader: Pane
        get() =

            shadowDialogHeader ?: HBox(5.0).apply {
                alignment = Pos.CENTER_LEFT
                id = "header-box"
                minHeight = 40.0
                maxHeight = 40.0
                paddingAll = 5.0
                mainDropShadow()
                // Shifts the header two pixels upward.
                translateY = -2.0
                children += createMaterialButton(
                    MaterialDesignA.ARROW_LEFT,
                ) {
                    styleClass += "header"
                    action { controller.close() }
                }
                dialogHeaderTitle = label("#{dialogTitle}") {
                    id = "label-title"
                    alignment = Pos.CENTER
                    maxWidth = Double.MAX_VALUE
                }

                region {
                    hgrow = Priority.ALWAYS
                }
                // This alignment only has an effect if the header ends up inside a StackPane.
                StackPane.setAlignment(this, Pos.TOP_CENTER)

                shadowDialogHeader = this
            }

    private val dialogCard: CardPane
        get() =
            shadowDialogCard ?: createCardPane(
                scrollable = false,
            ) { cardTitle, _ ->
                cardTitle.text = "#{dialogTitle}"
                dialogCardTitle = cardTitle
                dialogCardContent =
                    vbox(5) {
                        alignment = Pos.TOP_LEFT
                        vgrow = Priority.ALWAYS
                    }

                buttonBar(this)
            }.apply {
                // Because apply is chained onto createCardPane, it runs only when a new card is
                // created, not on cache hits.
                StackPane.setAlignment(card, Pos.CENTER)

                shadowDialogCard = this
            }

    private fun buttonBar(parent: VBox) {
        parent.hbox(10.0) {
            // Growing spacer that pushes the close button to the right edge.
            region {
                maxWidth = Double.MAX_VALUE
                hgrow = Priority.ALWAYS
            }
            closeButton = button {
                // Binding managed to visible means that hiding the button also frees its layout
                // space.
                managedProperty().bind(visibleProperty())
                action { controller.close() }
                text = "#{close}"
            }
        }
    }

    /**
     * Each call creates a new WebView and replaces both the stored webView and workerStateListener
     * with new ones.
     */
    private fun webView(): WebView {
        val webView = WebView()
        this.webView = webView

        webView.apply {

            maxWidth = Double.MAX_VALUE
            maxHeight = Double.MAX_VALUE
            isContextMenuEnabled = false
        }

        // Fires on every state change, but handlers run only on SUCCEEDED with a loaded document.
        // They run again on each later successful load of this engine, and ids not found in the
        // page are skipped.
        workerStateListener = ChangeListener<Worker.State> { _, _, newState ->

            if (Worker.State.SUCCEEDED == newState && webView.engine.document != null) {
                handleElementById.forEach { (id, op) ->
                    webView.engine.document.getElementById(id)?.also { e -> op(e, dialog, this) }
                }
                onClickOnElementById.forEach { (id, op) ->
                    webView.engine.document.getElementById(id)?.also { e -> attachButtonClickHandler(e, op) }
                }
            }
        }

        // Registered before load or loadContent is called, so the first SUCCEEDED transition is
        // observed.
        webView.engine.loadWorker.stateProperty().addListener(workerStateListener)

        webView.engine.run {
            // A supplied HTML string takes precedence, and urlToDisplay is then ignored.
            if (overrideHtmlContent != null) {
                loadContent(overrideHtmlContent)
            } else {

                load(urlToDisplay)
            }
        }

        return webView
    }

    private fun attachButtonClickHandler(
        e: Element,
        op: (Event, OverlayDialog, WebDialog) -> Unit,
    ) {
        // Elements that don't implement EventTarget get no click handler. useCapture false
        // registers the listener for the bubbling phase.
        if (e !is EventTarget) return
        e.addEventListener("click", { op(it, dialog, this) }, false)
    }

    override val initParam: Any? get() = null

    override val buildParam: Any? get() = null

    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    /**
     * Each build clears root and the card content and then adds a new WebView. noShell takes
     * precedence over fullScreen, and the card layout is used only when neither is set.
     */
    override fun build(param: Any?): Pane {
        return root.apply {
            clear()
            dialogCardContent.clear()
            if (fullScreen) {
                // Full screen passes null sizes rather than the fixed width and height.
                root.applySize(null, null)
            } else {
                root.applySize(sizeWidth, sizeHeight)
            }

            when {
                noShell -> {
                    // Bare mode: the WebView is root's only child and has a transparent page fill,
                    // so the page background is whatever lies behind the view.
                    children += webView().apply {
                        vgrow = Priority.ALWAYS
                        if (noScrollBars) hideScrollBars(this)
                        pageFill = Color.TRANSPARENT
                    }
                }
                fullScreen -> {
                    children += dialogHeader
                    // Full screen: the header sits above a WebView with a 10-pixel margin on each
                    // side and a white page fill.
                    children += webView().apply {
                        StackPane.setAlignment(this, Pos.CENTER)
                        StackPane.setMargin(this,
                                insets( 10.0, 10.0, 10.0, 10.0,),)
                        vgrow = Priority.ALWAYS
                        if (noScrollBars) hideScrollBars(this)
                        pageFill = Color.WHITE
                    }
                }
                else -> {
                    // Card mode: root holds the card, and the WebView goes into the content box
                    // above the button bar.
                    children += dialogCard.card
                    dialogCardContent.children += webView().apply {

                        if (noScrollBars) hideScrollBars(this)
                        pageFill = Color.TRANSPARENT
                    }
                }
            }
        }
    }

    override fun dispose() {
        // Safe calls make this a no-op if build never created a WebView.
        workerStateListener?.let { webView?.engine?.loadWorker?.stateProperty()?.removeListener(it) }
        controller.dispose()
    }

    private fun hideScrollBars(view: WebView) {

        // The WebView adds its scroll bars as children after construction, so every change to its
        // child list hides again any descendant with the scroll-bar style class.
        view.childrenUnmodifiable.addListener(
            ListChangeListener<Node> {
                view.lookupAll(".scroll-bar")?.forEach { it.isVisible = false }
            },
        )
    }
}
