/*
 * Drives a floating button that either reveals two start buttons (single and multi measurement)
 * or, while a measurement runs, asks whether to abort it. init connects the state: isRunning
 * follows the measurement's stateFlow and restyles the floating button through a listener, while
 * settings and locale changes retranslate the tooltips. The start methods hide the two buttons and
 * launch executeMeasurement on the JavaFX dispatcher. init must run first, because it registers
 * the listeners and sets settingsListener, which dispose later unregisters.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.res.translate
import java.util.UUID
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.control.Button
import javafx.util.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class StartStopMultiFABController(
    ui: StartStopMultiFAB<*>
) : UIController<StartStopMultiFAB<*>>(ui), KoinComponent {

    private val resource: Resource by inject()
    private val dialogs: MeasurementDialogs by inject()

    /**
     * Drives the floating button's look through the listener added in init; its value comes from
     * the measurement's state.
     */
    internal val isRunning: BooleanProperty = SimpleBooleanProperty(this, "isRunning", false)

    /**
     * When idle, active shows or hides the two start buttons; while running, active is ignored and
     * an abort is offered instead.
     */
    fun onFAB(active: Boolean) {
        if (!isRunning.value) {
            toggleMeasurementButtons(active)
        } else {
            stopMeasurement()
        }
    }

    fun startSingleMeasurement() {
        toggleMeasurementButtons(false)
        // Each start gets its own scope on the JavaFX dispatcher, and failures go to the logging
        // exception handler.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            ui.measurement.executeMeasurement(false)
        }
    }

    fun startMultiMeasurement() {
        toggleMeasurementButtons(false)
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            ui.measurement.executeMeasurement(true)
        }
    }

    fun init() {
        toggle(ui.singleMeasurement, false)
        toggle(ui.multiMeasurement, false)

        // The listener only fires on a change, so the current value is applied once by hand.
        toggleFabButton(isRunning.value)
        isRunning.addListener { _, _, newValue ->
            toggleFabButton(newValue)
        }
        // Set after the listener is attached so that a measurement already running restyles the
        // button at once.
        isRunning.value = ui.measurement.isRunning

        settingsListener = ui.settings.register { updateLanguage() }

        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            ui.measurement.stateFlow.collectLatest {
                // A null state counts as not running.
                isRunning.value = it != null && it.isRunning
                // The button is disabled only while a run is aborting, so a second abort can't be
                // requested; toggleFabButton re-enables it once running turns false.
                ui.measurementFab.isDisable = isRunning.value && (ui.measurement.isAborted || it?.aborted == true)
            }
        }
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }

    /**
     * Registration id from settings, null until init runs.
     */
    private var settingsListener: UUID? = null
    override fun dispose() {
        settingsListener?.let { ui.settings.unregister(it) }
    }

    private fun updateLanguage() {
        CoroutineScope(Dispatchers.JavaFx).launch {
            // The start or stop wording depends on isRunning at the moment this coroutine runs.
            ui.measurementFab.tooltip = Tooltip(
                translate("measurement.startStop.fab." + if (isRunning.value) "stop" else "start", resource)
            )

            ui.singleMeasurement.text = translate("default.button.start.simple", resource)
            ui.singleMeasurement.tooltip = Tooltip(
                translate("measurement.startStop.single", resource) + ui.singleMeasurementTextDetails()
            )

            ui.multiMeasurement.text = translate("default.button.start.multi", resource)
            ui.multiMeasurement.tooltip = Tooltip(
                translate("measurement.startStop.multi", resource) + ui.multiMeasurementTextDetails()
            )
        }
    }


    private fun stopMeasurement() {
        // A null dialog result counts as not confirmed.
        if (dialogs.showAbortMessage() == true) {
            ui.measurement.abort(true)
            ui.measurementFab.isDisable = true
        }
    }

    private fun toggle(button: Button, active: Boolean) {

        // Hidden buttons are unmanaged, so they take no layout space; opacity changes here are
        // instant.
        button.isManaged = active
        button.isVisible = active
        button.opacity = if (active) 1.0 else 0.0
    }

    // Fades the two measurement buttons in or out, one slightly after the other.
    private fun toggleMeasurementButtons(active: Boolean) {
        // Showing needs the buttons visible first; the zero frame then sets them back to 0 before
        // they fade in.
        if (active) {
            toggle(ui.singleMeasurement, true)
            toggle(ui.multiMeasurement, true)
        }
        // Showing: both buttons start at 0, multi rises from 0 ms, single is held at 0 until 75
        // ms, and both reach 1 at 250 ms. Hiding: multi is held at 1 until 75 ms while single
        // fades at once.
        Timeline(
            KeyFrame(
                Duration.ZERO,
                KeyValue(ui.singleMeasurement.opacityProperty(), if (active) 0.0 else 1.0),
                KeyValue(ui.multiMeasurement.opacityProperty(), if (active) 0.0 else 1.0)
            ),
            if (active) KeyFrame(Duration.millis(75.0), KeyValue(ui.singleMeasurement.opacityProperty(), 0.0))
            else KeyFrame(Duration.millis(75.0), KeyValue(ui.multiMeasurement.opacityProperty(), 1.0)),
            KeyFrame(
                Duration.millis(250.0),
                KeyValue(ui.multiMeasurement.opacityProperty(), if (active) 1.0 else 0.0)
            ),
            KeyFrame(
                Duration.millis(250.0),
                KeyValue(ui.singleMeasurement.opacityProperty(), if (active) 1.0 else 0.0)
            )
        ).apply {
            // Visibility and layout change only after the fade, so hidden buttons stay in place
            // until they are transparent.
            setOnFinished {
                toggle(ui.singleMeasurement, active)
                toggle(ui.multiMeasurement, active)
            }
        }.playFromStart()
    }

    private fun toggleFabButton(running: Boolean) {
        if (running) {
            ui.measurementFab.styleClass.add("red")
            ui.playIcon.toggle(false)
            ui.measurementFab.graphic = ui.cancelIcon
        } else {
            ui.measurementFab.styleClass.remove("red")
            ui.playIcon.toggle(true)
            ui.measurementFab.graphic = ui.playIcon
            // Stopping always re-enables the button, undoing the disable set in stopMeasurement or
            // by the state collector.
            ui.measurementFab.isDisable = false
        }
        ui.measurementFab.tooltip = Tooltip(
            translate("measurement.startStop.fab." + if (running) "stop" else "start", resource)
        )
    }
}
