/*
 * A JavaFX sticky message that puts a wrapping text label beside a column of two buttons: one
 * calls the controller's update, the other its hide. The layout is built on the first read of root
 * and cached in shadowRoot, and building is what assigns the lateinit label, box and button
 * fields. init marks the component initiated and starts the controller, and dispose hands off to
 * the controller. The companion shows instances through the StickyMessageHelper taken from Koin
 * and keeps only the latest one for hide.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.uxtest.ui.StickyMessageHelper
import ch.dorlavo.uxtest.utils.Disposable
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * wrongArch only decides whether the update button is visible. The constructor defaults it to
 * true, but the companion's show defaults it to false.
 */
class Win32DeprecationMessage(internal val wrongArch: Boolean = true) : UIComponent<Any?, Any?>,
    Disposable {
    /**
     * Lazy, so the controller is created on first use and receives this already-constructed
     * component.
     */
    private val controller by lazy { Win32DeprecationMessageController(this) }

    private var shadowRoot: Pane? = null
    /**
     * The first read builds the HBox and stores it in shadowRoot, so later reads return the same
     * node.
     */
    private val root: Pane
        get() = shadowRoot ?: HBox(10.0).apply {
            // -1.0 is JavaFX's computed-size value, so the height follows the wrapped label's
            // content.
            prefHeight = -1.0
            maxHeight = Double.MAX_VALUE

            label {
                setHgrow(Priority.ALWAYS)
                maxWidth = Double.MAX_VALUE

                wrapping(FXSize(300, max = Double.MAX_VALUE))

                deprecationMessage = this

                text = "#{msg}"
            }
            vbox(5.0) {
                alignment = Pos.CENTER
                minWidth = 125.0
                buttonBox = this

                button {
                    styleClass.add("primary")
                    style = "-fx-font-size: 1.0em;"
                    maxWidth = Double.MAX_VALUE

                    // shifts the button itself, not the icon
                    val icon = createMaterialIcon(MaterialDesignD.DOWNLOAD, 13, Color.WHITE).also {
                        translateY += 2
                    }

                    graphic = icon

                    action {
                        controller.update()
                    }

                    // Tying managed to visible means a hidden update button takes no space,
                    // leaving the hide button alone in the column.
                    managedProperty().bind(visibleProperty())

                    // The property is created once from the constructor flag, so visibility stays
                    // fixed for this instance.
                    visibleWhen(SimpleBooleanProperty(wrongArch))

                    updateButton = this

                    text = "#{update}"
                }
                button {
                    styleClass.add("warn")
                    style = "-fx-font-size: 1.0em;"
                    maxWidth = Double.MAX_VALUE

                    // shifts the button itself, not the icon
                    val icon = createMaterialIcon(MaterialDesignA.ALERT, 13, Color.WHITE).also {
                        translateY += 2
                    }

                    graphic = icon

                    action {
                        controller.hide()
                    }

                    hideButton = this

                    text = "#{hide}"
                }
            }
        }.also { shadowRoot = it }
    override var isInitiated = false

    /**
     * Assigned only while root is being built, so reading it before build throws.
     */
    internal lateinit var deprecationMessage: Label

    internal lateinit var buttonBox: VBox

    internal lateinit var updateButton: Button

    internal lateinit var hideButton: Button

    override fun init(param: Any?) {
        isInitiated = true

        controller.init()
    }

    override val initParam: Any?
        get() = null

    override fun build(param: Any?): Pane {
        return root
    }

    override val buildParam: Any?
        get() = null

    override fun dispose() {
        controller.dispose()
    }

    companion object : KoinComponent {
        private var ui: Win32DeprecationMessage? = null

        /**
         * Hiding first keeps at most one instance registered with the helper through this
         * companion.
         */
        fun show(wrongArch: Boolean = false) {
            hide()
            val message = Win32DeprecationMessage(wrongArch)

            // Unchecked cast to match the helper's parameter type.
            get<StickyMessageHelper>().showMessage(message as UIComponent<Any, Any>)

            ui = message
        }

        fun hide() {
            ui?.let {
                get<StickyMessageHelper>().hideMessage(it)
            }
            // Cleared even when nothing was shown, so calling hide repeatedly does nothing more.
            ui = null
        }
    }
}
