/*
 * Builds a Wi-Fi environment page from two cards stacked in a width-limited column. The first card
 * is an info message shown only while its label has text. The second has reload and help buttons,
 * a waiting indicator, a status label, and a content area with three grouped toggle buttons above
 * a growing stack pane. The view tree is built lazily on the first read of root and cached in
 * shadowRoot. The lateinit fields are assigned only during that build, so reading them earlier
 * throws UninitializedPropertyAccessException.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.kordamp.ikonli.materialdesign2.MaterialDesignH
import org.kordamp.ikonli.materialdesign2.MaterialDesignR

open class WifiEnvironment : UIComponent<Any?, Any?>, Disposable {
    /**
     * Created with this instance on first use, so init, reinit, the button actions and dispose all
     * share one controller.
     */
    internal val controller: WifiEnvironmentController by lazy { WifiEnvironmentController(this) }
    override var isInitiated: Boolean = false
    /**
     * Clearing this makes the next root access build a fresh tree and reassign every lateinit
     * field.
     */
    internal var shadowRoot: Pane? = null

    // The view is built once on first access and cached afterwards
    internal open val root: Pane
        get() = shadowRoot ?: StackPane().apply {
            padding = Insets(6.0, 2.0, 6.0, 2.0)
            createContent(this)
        }.also { shadowRoot = it }

    private lateinit var infoCard: CardPane
    internal lateinit var info: Label
    internal lateinit var cardPane: CardPane
    internal lateinit var waiting: HBox
    internal lateinit var statusLabel: Label
    internal lateinit var content: VBox
    internal lateinit var reload: Button
    internal lateinit var help: Button

    internal lateinit var toggleGroup: ToggleGroup
    internal lateinit var toggle2GHz: ToggleButton
    internal lateinit var toggle51GHz: ToggleButton
    internal lateinit var toggle52GHz: ToggleButton
    internal lateinit var stack: StackPane

    /**
     * Order matters: info is assigned inside the label block before the following apply reads
     * info.textProperty().
     */
    private fun createContent(stackPane: StackPane) {
        stackPane.children += ResponsiveContainer().apply {
            padding = Insets(6.0, 10.0, 6.0, 10.0)
            content = VBox(10.0,
                createCardPane(fillWidth = true, showHeader = false) { _, _ ->
                    maxWidth = Double.MAX_VALUE
                    spacing = 12.0
                    alignment = Pos.CENTER
                    label {
                        info = this
                    }
                }.apply {
                    infoCard = this
                    // Binding managed to visible makes the hidden card take no layout space;
                    // visibility is tied to info's text being non-empty.
                    card.managedProperty().bind(card.visibleProperty())
                    card.visibleWhen(info.textProperty().isNotEmpty())
                }.card,
                createCardPane(fillWidth = true) { title, icon ->
                    alignment = Pos.TOP_CENTER
                    (title.parent as Pane).applySize(height = FXSize(pref = 28, max = 28))
                    icon.graphic = HBox(10.0).apply {
                        materialButton(MaterialDesignR.RELOAD, iconSize = 16) {
                            styleClass += arrayOf("button-transparent", "menu-ltd-effect")
                            // Equal min and max pin the button at 16x16.
                            setMinSize(16.0, 16.0)
                            setMaxSize(16.0, 16.0)
                            action { controller.reload() }
                        }.apply {
                            reload = this
                        }
                        materialButton(MaterialDesignH.HELP_CIRCLE, iconSize = 16) {
                            styleClass += arrayOf("button-transparent", "menu-ltd-effect")
                            setMinSize(16.0, 16.0)
                            setMaxSize(16.0, 16.0)
                            action { controller.showHelp() }
                        }.apply { help = this }
                    }
                    waiting = hbox {
                        // The waiting row, statusLabel and content use the same managed-to-visible
                        // binding, so any one of them hidden collapses out of the layout.
                        managedProperty().bind(visibleProperty())
                        // Growing regions on both sides keep the icon centered; the toggle row
                        // uses the same trick.
                        region { hgrow = Priority.ALWAYS }
                        children += DorlavoIcon(4).apply {
                            iconScaleX = 0.08
                            iconScaleY = 0.08
                        }
                        region { hgrow = Priority.ALWAYS }
                    }
                    statusLabel = label("Loading...") {
                        padding = Insets(20.0, 0.0, 20.0, 0.0)
                        managedProperty().bind(visibleProperty())
                    }
                    // The qualifier is required because, inside these builders, a bare content
                    // would resolve to the ResponsiveContainer's own content property.
                    this@WifiEnvironment.content = vbox(10.0) {
                        managedProperty().bind(visibleProperty())
                        hbox {
                            alignment = Pos.CENTER_LEFT
                            region { hgrow = Priority.ALWAYS }
                            // In a ToggleGroup at most one button is selected; the "left" and
                            // "right" style classes mark the outer ends of the row.
                            toggleGroup = togglegroup {
                                toggle2GHz = togglebutton {
                                    styleClass += "left"
                                }
                                toggle51GHz = togglebutton()
                                toggle52GHz = togglebutton {
                                    styleClass += "right"
                                }
                            }
                            region { hgrow = Priority.ALWAYS }
                        }
                        // Fills the remaining vertical space of the content box.
                        stack = stackpane {
                            vgrow = Priority.ALWAYS
                            maxHeight = Double.MAX_VALUE
                        }
                    }
                }.apply {
                    cardPane = this
                }.card
            ).apply {
                // The halignment constraint only takes effect if the parent lays children out with
                // GridPane rules.
                maxWidth = 1000.0
                GridPane.setHalignment(this, HPos.CENTER)
            }
        }
    }

    /**
     * Replaced only by a non-null argument to init.
     */
    override var initParam: Any? = null

    /**
     * param is ignored; every call returns the same cached root and runs controller.reinit on it.
     */
    override fun build(param: Any?): Pane {
        return root.apply {
            controller.reinit()
        }
    }

    override val buildParam: Any?
        get() = null

    override fun init(param: Any?) {
        // A null param keeps the previous initParam instead of clearing it.
        param?.let { this.initParam = it }
        isInitiated = true
        controller.init()
    }

    /**
     * Only the controller is disposed; the cached root and its fields remain set.
     */
    override fun dispose() {
        controller.dispose()
    }
}
