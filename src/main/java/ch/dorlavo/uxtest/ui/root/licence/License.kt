/*
 * Builds a licence view as a JavaFX pane in one of two layouts: a card holding only a WebView, or
 * a dialog with a WebView box above an arrow hint and accept/reject buttons. A lazily created
 * LicenseController receives this component and handles the button actions. The first init call
 * initialises the controller, and every init call updates it. The built nodes are kept in internal
 * lateinit fields, so anything reading them must wait until build has run.
 */
package ch.dorlavo.uxtest.ui.root.licence

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.execOnFx
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.web.WebView
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

class License(
    val isAccepted: Boolean = false,
    val isDialog: Boolean = true,
    val onAccept: (Boolean) -> Unit

) : UIComponent<Any?, Any?>, Disposable {

    /**
     * Lazy, yet building the dialog layout already touches it through the button actions, so it
     * can exist before init is called.
     */
    private val controller: LicenseController by lazy { LicenseController(this) }
    private var shadowRoot: Pane? = null
    /**
     * Assigned inside an execOnFx block, so it may stay uninitialised until that block runs;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var webView: WebView
    internal lateinit var hint: FontIcon
    internal lateinit var acceptButton: Button
    /**
     * Only set in dialog mode when isAccepted is false; in every other case it stays
     * uninitialised.
     */
    internal lateinit var rejectButton: Button
    /**
     * Only set in card mode.
     */
    internal lateinit var card: CardPane

    override var isInitiated: Boolean = false

    // Only the dialog layout is cached; the card layout is rebuilt on each access.
    private val root: Pane
        get() = shadowRoot ?: if (!isDialog) {
            // In this branch the WebView is told to grow and take all vertical space of the card.
            createCardPane(
                "", null, null, null, false, true, false, false, false, false, null, true,
            ) { _, _ ->

                execOnFx {
                    webView = WebView()
                    children.add(webView)
                    webView.vgrow = Priority.ALWAYS
                    webView.maxHeight = Double.MAX_VALUE
                }
            }.also { card = it }.card
        } else {

            val container = VBox(10.0).apply {
                maxHeight = Double.MAX_VALUE
                prefHeight = Pane.USE_COMPUTED_SIZE
            }

            container.vbox {

                paddingAll = 3.0

                styleClass.addAll("ux-card", "solid")

                execOnFx {
                    webView = WebView()
                    children.add(webView)
                }

            }

            container.stackpane {

                hint = createMaterialIcon(MaterialDesignA.ARROW_DOWN_BOLD, 32, Theming.colorItrDark);
                alignment = Pos.CENTER
                children += hint

                hbox(5.0) {

                    alignment = Pos.CENTER_RIGHT

                    // Shows a check icon only while the licence is not yet accepted.
                    acceptButton = button {
                        styleClass += "primary"
                        if (!isAccepted) {
                            graphic = createMaterialIcon(MaterialDesignC.CHECK, 13, Color.WHITE)
                        }
                        action(controller::accept)
                    }

                    // An already accepted licence offers no reject option.
                    if (!isAccepted) {
                        rejectButton = button {

                            styleClass += "secondary"

                            graphic = createMaterialIcon(MaterialDesignC.CLOSE, 13, Color.WHITE)
                            action(controller::reject)
                        }

                    }
                }

            }

            // Caching here makes later builds return the same container instead of recreating the
            // WebView and buttons.
            shadowRoot = container
            container

        }

    override fun init(param: Any?) {

        // This guard limits controller.init to the first call, while update and the stored
        // parameter change on every call.
        if (!isInitiated) {
            isInitiated = true
            controller.init()
        }

        shadowInitParam = param
        controller.update()
    }

    override fun build(param: Any?): Pane {
        shadowBuildParam = param
        return root
    }

    private var shadowInitParam: Any? = null
    override val initParam: Any?
        get() = shadowInitParam

    private var shadowBuildParam: Any? = null
    override val buildParam: Any?
        get() = shadowBuildParam

    /**
     * Only the controller is released; isInitiated stays true and the cached root is kept.
     */
    override fun dispose() {
        controller.dispose()
    }
}
