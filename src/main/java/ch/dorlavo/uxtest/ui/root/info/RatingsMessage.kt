/*
 * A dismissible bar inviting the user to rate, built around a Countly feedback widget, whose rate
 * and hide buttons hand off to a RatingsMessageController. The component's node tree is built on
 * first request and cached, so every build call returns the same Pane. init and dispose pass
 * straight through to the controller. The companion tracks at most one shown instance and places
 * or removes it through the StickyMessageHelper resolved from Koin.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.StickyMessageHelper
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import ly.count.sdk.java.internal.CountlyFeedbackWidget
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

class RatingsMessage(internal val widget: CountlyFeedbackWidget) : UIComponent<Nothing?, Nothing?>, Disposable {

    /**
     * Lazy, so the controller is first created by init, a button click or dispose, whichever runs
     * first; disposing before init would create a controller just to dispose it.
     */
    private val controller by lazy { RatingsMessageController(this) }

    // ------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------

    private var shadowRoot: Pane? = null

    /**
     * Builds the tree only when shadowRoot is null and stores it there, so later reads return the
     * same HBox instead of a second copy with new handlers.
     */
    private val root: Pane
        get() {
            shadowRoot?.let { return it } ?: run {
                return HBox(10.0).apply {
                    prefHeight = Region.USE_COMPUTED_SIZE
                    maxHeight = Double.MAX_VALUE

                    // Assigning message, buttonBox, ratingsButton and hideButton happens only
                    // here, so reading them before the first build throws
                    // UninitializedPropertyAccessException.
                    message = label {
                        hgrow = Priority.ALWAYS
                        maxWidth = Double.MAX_VALUE
                        wrapping(
                            FXSize(300, max = Double.MAX_VALUE)
                        )
                        text = "#{msg}"
                    }
                    buttonBox = hbox(spacing = 5.0) {
                        alignment = Pos.CENTER
                        ratingsButton = button {
                            styleClass.add("primary")
                            style = "-fx-font-size: 1.0em;"
                            maxWidth = Double.MAX_VALUE

                            // shifts the button itself, not the icon
                            graphic = createMaterialIcon(MaterialDesignS.STAR, 13, Color.WHITE).also {
                                translateY += 2.0
                            }
                            // Clicks go to the controller, which is reached lazily, so a click
                            // also works before init has run.
                            action {
                                controller.rate()
                            }
                            text = "#{rate}"
                        }
                        hideButton = button {
                            styleClass.add("warn")
                            style = "-fx-font-size: 1.0em;"
                            maxWidth = Double.MAX_VALUE

                            graphic = createMaterialIcon(MaterialDesignC.CLOSE, 13, Color.WHITE).also {
                                // As with the rate button, this moves the hide button itself 2.0
                                // down; because the tree is cached, the shift is applied once.
                                translateY += 2.0
                            }
                            action {
                                controller.hide()
                            }
                            text = "#{hide}"
                        }
                    }
                }.also { shadowRoot = it }
            }
        }

    override val initParam: Nothing? = null
    /**
     * Set by init and never cleared, not even by dispose.
     */
    override var isInitiated: Boolean = false
    override fun init(initParam: Nothing?) {
        isInitiated = true
        controller.init()
    }

    override val buildParam: Nothing? = null
    override fun build(buildParam: Nothing?): Pane = root

    override fun dispose() {
        controller.dispose()
    }

    internal lateinit var message: Label
    private lateinit var buttonBox: HBox
    internal lateinit var ratingsButton: Button
    internal lateinit var hideButton: Button


    /**
     * Extends KoinComponent so get can resolve StickyMessageHelper without it being passed in.
     */
    companion object : KoinComponent {
        /**
         * Holds the single instance currently handed to the helper, or null when none is shown.
         */
        private var ui: RatingsMessage? = null

        fun show(widget: CountlyFeedbackWidget) {
            // Removing any earlier message first keeps at most one RatingsMessage on screen when
            // show is called repeatedly.
            hide()

            ui = RatingsMessage(widget).also {
                get<StickyMessageHelper>().showMessage(it as UIComponent<Any, Any>)
            }
        }

        fun hide() {
            ui?.let { get<StickyMessageHelper>().hideMessage(it) }
            // Cleared even when ui was already null, so a second hide call does nothing.
            ui = null
        }
    }


}
