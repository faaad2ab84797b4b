/*
 * Builds the tray view for one measurement: a title, loop and status labels, a progress bar, and
 * jump and abort buttons. The buttons forward to a TrayMeasurementInfoUIController, which is given
 * this component and can reach the internal widget fields. Those fields are set only on the first
 * read of root, so code that reads them needs build to have run first. init stores the tray menu
 * and starts the controller, and dispose passes through to the controller.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.progressbar
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import kotlinx.coroutines.flow.Flow
import org.kordamp.ikonli.materialdesign2.MaterialDesignO

class TrayMeasurementInfoUI(
    internal val trigger: (TrayMenuTrigger) -> Unit,
    internal val type: MeasurementType,
    internal val jumpTarget: UIType? = null,
    internal val stateFlow: Flow<MeasurementState<*>>
) : UIComponent<TrayMenu, Any?>, Disposable {

    /**
     * Created lazily with this, on the first of init, a button action or dispose.
     */
    private val controller by lazy { TrayMeasurementInfoUIController(this) }

    internal lateinit var title: Label
    internal lateinit var loopMessage: Label
    internal lateinit var statusMessage: Label
    internal lateinit var progress: ProgressBar
    /**
     * Nullable, unlike the lateinit widgets, and assigned only while root is being built.
     */
    internal var abort: Button? = null

    override var isInitiated: Boolean = false
    override fun init(initParam: TrayMenu?) {
        isInitiated = true
        // Stored so the initParam getter can return it.
        this.trayMenu = initParam
        controller.init()
    }

    private var trayMenu: TrayMenu? = null

    override val initParam: TrayMenu? get() {
        return trayMenu
    }


    private var shadowRoot: Pane? = null
    /**
     * Builds the VBox on first access and caches it in shadowRoot through also. Later calls to
     * build return the same pane, and the widget fields are assigned only once.
     */
    private val root: Pane
        get() = shadowRoot ?: VBox(10.0).apply {
            label {
                this@TrayMeasurementInfoUI.title = this
                alignment = Pos.CENTER_LEFT
                styleClass.add("label-bold")
                setPaddingLeft(10.0)
            }
            // This spacer and the one after the labels share spare height with the two growing
            // labels, so the messages sit between the title and the progress bar.
            region {
                setVgrow(Priority.ALWAYS)
            }
            label {
                this@TrayMeasurementInfoUI.loopMessage = this
                setVgrow(Priority.ALWAYS)
                alignment = Pos.CENTER
                textAlignment = TextAlignment.CENTER
                maxWidth = Double.MAX_VALUE
                isWrapText = true

                // Binding managed to visible, with visibility tied to non-empty text, makes an
                // empty label take no layout space at all.
                managedProperty().bind(visibleProperty())
                visibleWhen(textProperty().isNotEmpty)

                // The placeholder keeps the label visible until its text is set to empty.
                text = "Loop Placeholder"
            }
            label {
                this@TrayMeasurementInfoUI.statusMessage = this
                setVgrow(Priority.ALWAYS)
                alignment = Pos.CENTER
                textAlignment = TextAlignment.CENTER
                maxWidth = Double.MAX_VALUE
                isWrapText = true

                managedProperty().bind(visibleProperty())
                visibleWhen(textProperty().isNotEmpty)

                text = "Message Placeholder"
            }
            region {
                setVgrow(Priority.ALWAYS)
            }
            // progressbar returns the bar it builds, so the field holds the bar that sits in the
            // layout. It starts at 0.0.
            this@TrayMeasurementInfoUI.progress = progressbar {
                styleClass.add("operationProgress")
                maxWidth = Double.MAX_VALUE
                progress = 0.0
            }
            hbox {
                // Managed is bound to visible so the row closes up when the button is hidden. Its
                // visibility is not set here.
                button {
                    managedProperty().bind(visibleProperty())
                    styleClass.add("primary")
                    graphic = createMaterialIcon(MaterialDesignO.OPEN_IN_NEW, 16)
                    action {
                        this@TrayMeasurementInfoUI.controller.onJump()
                    }
                }

                // Pushes the abort button to the right edge of the row.
                region {
                    setHgrow(Priority.ALWAYS)
                }

                abort = button {
                    styleClass.add("warn")
                    action {
                        this@TrayMeasurementInfoUI.controller.onAbort()
                    }
                }
            }

        }.also { shadowRoot = it }

    override fun build(buildParam: Any?): Pane {
        return root
    }

    /**
     * Always null, whatever was passed to build.
     */
    override val buildParam: Any? get() {
        return null
    }

    /**
     * If nothing has touched the controller before this, the lazy delegate creates it here just to
     * dispose it.
     */
    override fun dispose() {
        controller.dispose()
    }
}
