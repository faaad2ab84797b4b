/*
 * Builds a small card dialog with a message label, a remember checkbox and yes/no buttons, and
 * shows it through an injected OverlayDialog. The companion's show creates an instance and hands
 * its width and height to the overlay. When the overlay asks for content, it sends an analytics
 * event and builds the UI, then disposes the instance once a result comes back. The JavaFX tree is
 * built once and cached, and building it fills the lateinit node fields. Button actions go to a
 * lazily created controller that is handed this instance.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.checkbox
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.services.AnalyticsService

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

import kotlin.Pair

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Dialog asking the user whether the rating prompt should be hidden.
 * A dialog is opened on top of the app content without disturbing anything.
 * @param dialog Dialog to show
 * @param overrideWidth Override width
 * @param overrideHeight Override height
 * @see isInitiated
 * @see init
 */
class HideRatingDialog(
        internal val dialog: OverlayDialog,
        private val overrideWidth: FXSize? = null,
        private val overrideHeight: FXSize? = null,
) : UIComponent<Any, Any>, Disposable {

    companion object : KoinComponent {

        /**
         * Shows this Dialog to the user.
         * @return Dialog result
         * @see OverlayDialog.show
         */
        fun show(): Boolean? {
            // The overlay is resolved from Koin per call, so each show uses whatever instance the
            // container provides.
            val dialog: OverlayDialog by inject()
            val ui = HideRatingDialog(dialog)
            // No overrides are passed here, so the default 400-wide, 125–175-high size applies;
            // the overlay's return value is cast to a nullable Boolean.
            return (dialog.show<Boolean>(ui.sizeWidth, ui.sizeHeight) {
                AnalyticsService.APP_RATINGS_SHOW.send()
                ui.initAndBuild()
            } as Boolean?).also {
                ui.dispose()
            }
        }
    }

    /**
     * Lazy, so the controller is created on first use by init, a button action or dispose, and
     * dispose alone would create one just to dispose it.
     */
    private val controller: HideRatingDialogController by lazy { HideRatingDialogController(this) }

    //<editor-fold desc="Size">

    private val size: Pair<FXSize, FXSize> = /* width */ Pair(FXSize(400, 400, 400), /* height */ FXSize(125, 125, 175))

    /**
     * An override replaces the whole default; otherwise min, pref and max are all 400.
     */
    private val sizeWidth: FXSize
        get() = overrideWidth ?: size.first

    /** Width without a margin of 10 on each bound */
    private val sizeWidthInner: FXSize
        get() = sizeWidth.copy(
                sizeWidth.min?.let { it.toDouble() - 10 },
                sizeWidth.pref?.let { it.toDouble() - 10 },
                sizeWidth.max?.let { it.toDouble() - 10 })

    /**
     * The default height is min 125, pref 125, max 175, leaving room to grow for longer messages.
     */
    private val sizeHeight: FXSize
        get() = overrideHeight ?: size.second

    //</editor-fold>

    //<editor-fold desc="Layout">

    /** Root JavaFX node */
    private var shadowRoot: Pane? = null

    /**
     * The first access builds the pane and stores it in shadowRoot, so later calls return the same
     * nodes and the lateinit fields are assigned only once.
     */
    private val root: Pane
        get() = shadowRoot ?: run {
            StackPane().apply {
                applySize(sizeWidth, sizeHeight)
                createCardPane(
                        showHeader = false,
                        fillHeight = true,
                ) { _, _ ->
                    content = content().apply {
                        // Binding managed to visible makes hidden content take no layout space.
                        managedProperty().bind(visibleProperty())
                    }
                    children += cardContentSeparator
                    buttonBar()
                }.also {
                    // The card is added to the StackPane and kept in cardPane for other code to
                    // reach.
                    children += it.card
                    cardPane = it
                }
            }.also { shadowRoot = it }
        }

    /** Card pane in which the content is embedded */
    internal lateinit var cardPane: CardPane

    /** Dialog content */
    internal lateinit var content: VBox

    /**
     * The two growing spacer regions split the free height, keeping the label centred vertically
     * while the checkbox stays at the bottom.
     */
    private fun VBox.content() = vbox(5) {
        alignment = Pos.TOP_LEFT
        vgrow = Priority.ALWAYS
        region {
            vgrow = Priority.ALWAYS
        }
        messageLabel = label {
            textAlignment = TextAlignment.CENTER
            // The label wraps at the inner width, for example 390 when the width is 400.
            wrapping(sizeWidthInner)
        }
        region {
            vgrow = Priority.ALWAYS
        }
        rememberCheckBox = checkbox()
    }

    internal lateinit var messageLabel: Label

    internal lateinit var rememberCheckBox: CheckBox

    private fun VBox.buttonBar() {
        // The leading spacer grows horizontally, pushing both buttons to the right edge.
        hbox(10.0) {
            region {
                maxWidth = Double.MAX_VALUE
                hgrow = Priority.ALWAYS
            }
            yesButton = button {
                // Like the content, a hidden button gives up its space in the bar.
                managedProperty().bind(visibleProperty())
                action {
                    controller.closeAndHide()
                }
                text = "#{yes}"
            }
            noButton = button {
                managedProperty().bind(visibleProperty())
                action {
                    controller.closeAndKeep()
                }
                text = "#{no}"
            }
        }
    }

    internal lateinit var yesButton: Button

    internal lateinit var noButton: Button

    //</editor-fold>

    //<editor-fold desc="Init">

    override var isInitiated: Boolean = false

    /**
     * The flag is set before the controller is created and initialised.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    //</editor-fold>

    override fun build(param: Any?): Pane {
        // The parameter is ignored, and the cached root is returned or built on first call.
        return root
    }

    override val buildParam: Any?
        get() = null

    /**
     * Clean-up is entirely delegated to the controller.
     */
    override fun dispose() {
        controller.dispose()
    }
}
