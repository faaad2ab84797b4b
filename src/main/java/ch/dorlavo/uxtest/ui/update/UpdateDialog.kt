/*
 * Builds an overlay dialog for an application update. It has three stacked content panes for
 * update details, download progress and install result, with one button bar beneath them. The node
 * tree is built once in the root getter and cached, and UpdateDialogController reads and changes
 * it through the internal lateinit fields. Button actions go to the controller's download, install
 * and close. The companion show() creates the dialog, shows it with this component as content, and
 * disposes the controller once show returns.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.progressbar
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.fx.setPaddingRight
import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.utils.Disposable
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.ScrollPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UpdateDialog(internal val dialog: OverlayDialog) : UIComponent<Any?, Any?>, Disposable {

    /**
     * Lazy, so the controller is created on first use, whether by init, dispose or a button
     * action. It is handed this instance so it can reach the internal views.
     */
    private val controller by lazy { UpdateDialogController(this) }

    /**
     * The first element holds the width bounds and the second the height bounds. The same values
     * size the root StackPane and are passed as width and height to OverlayDialog.show.
     */
    private val size = FXSize(400, 400, 400) to FXSize(250, 250, 300)
    private val sizeWidth: FXSize
        get() = size.first
    // Outer width reduced by 10 on every bound, for content inside the card
    private val sizeWidthInner: FXSize
        get() = sizeWidth.copy(
            min = sizeWidth.min?.let { it.toDouble() - 10 },
            pref = sizeWidth.pref?.let { it.toDouble() - 10 },
            max = sizeWidth.max?.let { it.toDouble() - 10 }
        )
    private val sizeHeight: FXSize
        get() = size.second

    /**
     * Holds the built root. It stays null until root is first read.
     */
    private var shadowRoot: Pane? = null

    /**
     * These lateinit views are assigned only while the root is first built. Reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane

    internal lateinit var contentUpdate: VBox
    internal lateinit var contentProgress: VBox
    internal lateinit var contentInstall: VBox

    internal lateinit var labelNotice: Label
    internal lateinit var labelVOld: Label
    internal lateinit var labelVNew: Label
    internal lateinit var labelMsgTitle: Label
    internal lateinit var scrollMessage: PrettyScrollPane
    internal lateinit var labelMsg: Label
    internal lateinit var labelNotice2: Label

    internal lateinit var labelInProgress: Label
    internal lateinit var labelTransferred: Label
    internal lateinit var labelBytes: Label
    internal lateinit var labelSep: Label
    internal lateinit var labelTotal: Label
    internal lateinit var progressBar: ProgressBar

    internal lateinit var labelDownloadResult: Label
    internal lateinit var labelInstall: Label

    internal lateinit var downloadButton: Button
    internal lateinit var installButton: Button
    internal lateinit var closeButton: Button


    private val root: Pane
        get() {
            // The new StackPane is stored in shadowRoot, so later reads return the same nodes and
            // the lateinit views are never reassigned.
            return shadowRoot ?: StackPane().apply {
                applySize(sizeWidth, sizeHeight)
                // Only the update pane starts visible. The progress and install panes start hidden
                // and at opacity 0. Each pane binds managed to visible, so a hidden pane takes no
                // layout space and the visible one fills the card.
                cardPane = createCardPane(
                    fillHeight = true,
                    showHeader = false,
                    op = { _, _ ->
                        contentUpdate = contentUpdate().apply { managedProperty().bind(visibleProperty()) }
                        contentProgress = contentProgress().apply { managedProperty().bind(visibleProperty()) ; isVisible = false ; opacity = 0.0 }
                        contentInstall = contentInstall().apply { managedProperty().bind(visibleProperty()) ; isVisible = false ; opacity = 0.0 }
                        children.add(cardContentSeparator)
                        cardButtonBar()
                    }
                )
                children.add(cardPane.card)
            }.also { shadowRoot = it }
        }

    /**
     * Update pane, from top to bottom: a bold notice, the old and new version labels, a message
     * title, a scrollable message, and a second notice held at the bottom.
     */
    private fun VBox.contentUpdate()= vbox(spacing = 5) {
        setVgrow(Priority.ALWAYS)
        labelNotice = label {
            wrapping(sizeWidthInner)
            styleClass.add("label-bold")
        }
        labelVOld = label {
            wrapping(sizeWidthInner)
        }
        labelVNew = label {
            wrapping(sizeWidthInner)
            managedProperty().bind(visibleProperty())
        }
        labelMsgTitle = label {
            wrapping(sizeWidthInner)
            managedProperty().bind(visibleProperty())
            styleClass.add("label-bold")
        }

        // The message scrolls only vertically, because the horizontal bar is never shown. Its
        // height is held between 50 and 250, and it drops out of layout when hidden.
        children += PrettyScrollPane().apply {
            scrollMessage = this

            applySize(height = FXSize(min = 50, max = 250))
            managedProperty().bind(visibleProperty())
            isFitToWidth = true
            isFitToHeight = true
            styleClass.add("transparent-scroll-pane")
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            content = VBox().apply {
                adjustScrollSpeed(scrollMessage)
                labelMsg = label {
                    // The message label is 15 narrower on each bound, 5 more than sizeWidthInner.
                    // Each 400 bound therefore becomes 385.
                    wrapping(sizeWidth.copy(
                        min = sizeWidth.min?.let { it.toDouble() - 15 },
                        pref = sizeWidth.pref?.let { it.toDouble() - 15 },
                        max = sizeWidth.max?.let { it.toDouble() - 15 }
                    ))
                }
            }
        }

        // This growing spacer takes the free height, which pushes labelNotice2 to the bottom of
        // the pane.
        region { setVgrow(Priority.ALWAYS) }
        labelNotice2 = label {
            wrapping(width = sizeWidthInner)
        }

    }

    /**
     * Progress pane: a bold status label is centred vertically between two growing spacers,
     * followed by a row of transfer counters and a progress bar.
     */
    private fun VBox.contentProgress() = vbox(spacing = 5) {
        setVgrow(Priority.ALWAYS)

        region { setVgrow(Priority.ALWAYS) }
        labelInProgress = label {
            wrapping(width = sizeWidthInner, textAlignment = TextAlignment.CENTER)
            alignment = Pos.CENTER
            styleClass.add("label-bold")
        }
        region { setVgrow(Priority.ALWAYS) }
        hbox {
            labelTransferred = label {
                setPaddingRight(5)
            }
            labelBytes = label()
            // The separator starts with empty text, so the row shows nothing between labelBytes
            // and labelTotal until its text is set.
            labelSep = label("")
            labelTotal = label()
            setPaddingBottom(5)
        }
        // A maxWidth of MAX_VALUE lets the bar stretch across the full pane width.
        progressBar = progressbar {
            maxWidth = Double.MAX_VALUE
        }

    }

    /**
     * Install pane: two centred bold labels sit between growing spacers, so the pair stays
     * vertically centred.
     */
    private fun VBox.contentInstall() = vbox(spacing = 5)  {
        setVgrow(Priority.ALWAYS)
        alignment = Pos.CENTER

        region { setVgrow(Priority.ALWAYS) }
        labelDownloadResult = label {
            wrapping(width = sizeWidthInner, textAlignment = TextAlignment.CENTER)
            alignment = Pos.CENTER
            styleClass.add("label-bold")
        }
        labelInstall = label {
            wrapping(width = sizeWidthInner, textAlignment = TextAlignment.CENTER)
            alignment = Pos.CENTER
            // labelInstall drops out of layout when hidden, which lets labelDownloadResult centre
            // alone.
            managedProperty().bind(visibleProperty())
            styleClass.add("label-bold")
            setPaddingTop(16)
        }
        region { setVgrow(Priority.ALWAYS) }

    }

    private fun VBox.cardButtonBar() {

        // The leading region grows horizontally, so the buttons line up at the right edge.
        hbox(spacing = 10.0) {
            region { maxWidth = Double.MAX_VALUE; setHgrow(Priority.ALWAYS) }

            downloadButton = button {
                managedProperty().bind(visibleProperty())
                action {
                    controller.download()
                }
            }
            installButton = button {
                // The install button is visible exactly when the download button is hidden, so at
                // most one of the two shows at a time.
                visibleWhen(downloadButton.visibleProperty().not())
                managedProperty().bind(visibleProperty())
                action {
                    controller.install()
                }
            }

            closeButton = button {
                managedProperty().bind(visibleProperty())
                action {
                    controller.close()
                }
            }

        }
    }

    /**
     * Set to true in init, just before the controller is initialised.
     */
    override var isInitiated: Boolean = false

    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    /**
     * The dialog needs no parameters, so both initParam and buildParam are null.
     */
    override val initParam: Any?
        get() = null

    /**
     * Returns the cached root, which is built on the first call.
     */
    override fun build(param: Any?): Pane {
        return root
    }

    override val buildParam: Any?
        get() = null

    /**
     * Disposing the dialog disposes the controller. If the controller was never used, this call
     * creates it first.
     */
    override fun dispose() {
        controller.dispose()
    }

    /**
     * KoinComponent lets show() inject the OverlayDialog.
     */
    companion object : KoinComponent {
        fun show(): Boolean? {
            val dialog: OverlayDialog by inject()
            val container = UpdateDialog(dialog)
            // The content lambda sends the APP_UPDATE_SHOW analytics event each time it runs, then
            // initialises and builds the component. The nullable Boolean from OverlayDialog.show
            // is returned unchanged.
            val retVal: Boolean? = dialog.show(
                width = container.sizeWidth,
                height = container.sizeHeight,
                content = {
                    AnalyticsService.APP_UPDATE_SHOW.send()
                    container.initAndBuild()
                }
            )
            // Disposal runs only after dialog.show has returned.
            container.dispose()
            return retVal

        }
    }
}
