/*
 * Builds a bottom-right column with two chips that start a single or a multiple measurement, then
 * adds a main floating action button through addFAB. Clicks are forwarded to a
 * StartStopMultiFABController that is created lazily. getRoot builds the view tree once and caches
 * it, and the same pass fills the internal lateinit button and icon fields. init and dispose only
 * delegate to that controller.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.library.desktop.core.ui.Chip
import ch.dorlavo.library.desktop.core.ui.ChipPseudoClasses
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.fx.addFAB
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.ui.PlusMinusIcon
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignP

class StartStopMultiFAB<PHASE : MeasurementPhase>(
    val settings: ChangeProvider,
    val measurement: MeasurementService<PHASE>,
    val singleMeasurementTextDetails: () -> String = { "" },
    val multiMeasurementTextDetails: () -> String = { "" }
) : UIComponent<Any?, Any?>,
    Disposable {

    // Created on first use, which is whichever comes first of init, a click, or dispose. It
    // receives this component, so it can reach the internal fields and constructor properties.
    private val controller: StartStopMultiFABController by lazy { StartStopMultiFABController(this) }

    //############################# UI ###################################

    private var shadowRoot: Pane? = null

    private fun getRoot(): Pane {
        // Later calls return the cached pane, so the chips, FAB and icon fields are created only
        // once and repeated build calls hand out the same nodes.
        if (shadowRoot != null) return shadowRoot!!

        //measurement buttons
        val measurementColumn = VBox(12.0).apply {
            alignment = Pos.BOTTOM_RIGHT

            // The chip is assigned to the field inside apply, so the field refers to the chip that
            // is actually added to the column.
            singleMeasurement = Chip(
                "Single Measurement",
                icon = MaterialDesignP.PLAY_BOX_OUTLINE,
                pseudoClasses = ChipPseudoClasses.SPEED
            ).apply {
                action {
                    controller.startSingleMeasurement()
                }
            }

            multiMeasurement = Chip(
                "Multiple Measurements",
                icon = MaterialDesignP.PLAY_BOX_MULTIPLE_OUTLINE,
                pseudoClasses = ChipPseudoClasses.SPEED

            ).apply {
                action {
                    controller.startMultiMeasurement()
                }
            }

            children.addAll(singleMeasurement, multiMeasurement)
        }

        //main measurement FAB
        playIcon = PlusMinusIcon().apply { toggle(true) }
        cancelIcon = FontIcon(MaterialDesignC.CLOSE)
        // playIcon is passed as the FAB graphic and starts toggled to true, so the first click
        // takes the play branch of handleMouseClick.
        measurementColumn.addFAB(
            icon = MaterialDesignP.PLAY,
            graphic = playIcon
        ).apply {
            measurementFab = this
            styleClass += "green"

            // Only events with clickCount 1 are handled. In a double click the second event has
            // clickCount 2 and is ignored, so the FAB toggles only once.
            onMouseClicked = EventHandler { event ->
                if (event.clickCount == 1)
                    handleMouseClick(this)
            }
        }

        return measurementColumn.also { shadowRoot = it }
    }

    // These fields are assigned only inside getRoot, so reading any of them before build throws
    // UninitializedPropertyAccessException.
    internal lateinit var measurementFab: Button
    internal lateinit var singleMeasurement: Button
    internal lateinit var multiMeasurement: Button


    // While the FAB shows playIcon, the icon is toggled and the controller receives the negation
    // of its new isActive value. With any other graphic the controller always receives false.
    private fun handleMouseClick(button: Button) {
        if (button.graphic == playIcon) {
            playIcon.toggle()
            controller.onFAB(!playIcon.isActive)
        } else {
            controller.onFAB(false)
        }
    }

    internal lateinit var playIcon: PlusMinusIcon
    internal lateinit var cancelIcon: FontIcon

    //############################# UI ###################################

    override var isInitiated: Boolean = false

    override val initParam = null
    override fun init(params: Any?) {
        // isInitiated is already true while controller.init runs, and it stays true even if that
        // call throws.
        isInitiated = true
        controller.init()
    }

    override val buildParam: Nothing? = null
    override fun build(params: Any?): Pane = getRoot()

    override fun dispose() {
        // Only the controller is disposed; the cached pane stays in shadowRoot.
        controller.dispose()
    }
}
