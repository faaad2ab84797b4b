/*
 * Shows a measurement's progress as a notification card with a loop message, a status message and
 * a progress bar, plus abort and jump controls when a jump target is given. The class builds its
 * widgets in createContent and adjustCard and exposes the labels, bar and abort button as internal
 * fields, so MeasurementNotificationController, set in init, can update them and receive button
 * clicks. Disposing the notification runs the base cleanup first and then onClose.
 */
package ch.dorlavo.uxtest.ui.root.notification

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.progressbar
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.ui.NotificationUI
import ch.dorlavo.uxtest.ui.UIType
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignO

class MeasurementNotification(
    val type: MeasurementType,
    val jumpTarget: UIType?= null,
    val stateFlow: Flow<MeasurementState<*>>,
    val onClose: () -> Unit
): NotificationUI(), KoinComponent {
    private val appData: AppData by inject()
    /**
     * Built with a reference to this notification and declared above the init block, so it is
     * already assigned when setController runs.
     */
    private val controller = MeasurementNotificationController(this)

    /**
     * Assigned only in createContent, so reading these lateinit widgets before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var loopMessage: Label

    internal lateinit var statusMessage: Label

    internal lateinit var progress: ProgressBar

    /**
     * Stays null unless jumpTarget is non-null, because only then is the button row built.
     */
    internal var abort: Button? =null

    init {
        setController(controller)
    }

    override fun dispose() {
        super.dispose()
        // Runs after the base dispose, so the caller's callback sees the notification already torn
        // down.
        onClose()
    }

    override fun VBox.createContent() {
        // This growing region and the one after the labels split the spare height, which centres
        // the messages vertically.
        region { setVgrow(Priority.ALWAYS) }
        loopMessage = label {
            setVgrow(Priority.ALWAYS)
            alignment = Pos.CENTER
            textAlignment = TextAlignment.CENTER
            maxWidth = Double.MAX_VALUE
            isWrapText = true
            // Managed follows visible, and visible follows non-empty text, so a label set to "" is
            // hidden and takes no layout space; the placeholder text keeps it shown until it is
            // replaced.
            managedProperty().bind(visibleProperty())
            visibleWhen(textProperty().isNotEmpty())
            text = "Loop Placeholder"
        }
        statusMessage = label {
            setVgrow(Priority.ALWAYS)
            alignment = Pos.CENTER
            textAlignment = TextAlignment.CENTER
            maxWidth = Double.MAX_VALUE
            isWrapText = true
            managedProperty().bind(visibleProperty())
            visibleWhen(textProperty().isNotEmpty())
            text = "Message Placeholder"
        }
        region { setVgrow(Priority.ALWAYS) }
        progress = progressbar {
            styleClass.add("operationProgress")
            maxWidth = Double.MAX_VALUE
            progress = 0.0
        }
        if (jumpTarget!=null) {
            hbox {
                // The growing spacer pushes the abort button to the right edge.
                region { setHgrow(Priority.ALWAYS) }
                abort = button {
                    styleClass.add("warn")
                    action {
                        controller.onAbort()
                    }
                }
            }
        }
    }

    override fun CardPane.adjustCard() {
        card.maxHeight = 150.0
        if (jumpTarget!=null) {
            // Small "open in new" button placed first in the card's icon box
            Button().apply {
                managedProperty().bind(visibleProperty())
                styleClass.add("material-button")
                styleClass.add("performance-hover")
                styleClass.add("header")
                minHeight = 16.0
                maxHeight = 16.0
                style = "-fx-min-height: 16.0; -fx-max-height: 16.0; -fx-background-color: transparent;"
                graphic = createMaterialIcon(MaterialDesignO.OPEN_IN_NEW, 16)
                action {
                    controller.onJump()
                }
            }.also {
                // Inserting at index 0 places this button before any icons already in the box.
                iconBox.children.add(0, it)
            }
        }
    }
}
