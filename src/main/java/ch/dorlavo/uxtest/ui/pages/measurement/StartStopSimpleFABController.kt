/*
 * Drives a start/stop floating action button for a measurement. When idle, a click starts a
 * measurement; when running, it asks for confirmation and then aborts. isRunning follows the
 * measurement's state flow, and each change updates the button's style, icon and tooltip. init
 * must run first to wire the listeners, and dispose removes the settings registration.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.res.translate

import java.util.UUID

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class StartStopSimpleFABController(ui: StartStopSimpleFAB<*>) : UIController<StartStopSimpleFAB<*>>(ui), KoinComponent {

    private val resource: Resource by inject()
    private val dialogs: MeasurementDialogs by inject()

    /**
     * Every change fires toggleFabButton through the listener that init adds.
     */
    internal val isRunning: BooleanProperty = SimpleBooleanProperty(this, "isRunning", false)

    private var settingsListener: UUID? = null

    fun onFAB() {
        if (!isRunning.value) {
            // The button does not change here; it switches only once the state flow reports
            // running.
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
                ui.measurement.executeMeasurement(false)
            }
        } else {
            stopMeasurement()
        }
    }

    fun init() {
        // Initialize with proper state
        toggleFabButton(isRunning.value)

        // Toggle the FAB whenever the running state changes
        isRunning.addListener { _, _, newVal -> toggleFabButton(newVal) }

        // Use MeasurementService's isRunning property as source of truth
        isRunning.value = ui.measurement.isRunning

        // Handle settings changes (like language changes)
        settingsListener = ui.settings.register { updateLanguage() }

        // Monitor state flow for important state changes
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
            // A null state counts as not running. The FAB is disabled only while a state is
            // running and aborted, and it is enabled otherwise.
            ui.measurement.stateFlow.collectLatest { state ->
                // Update FAB state
                isRunning.value = state?.isRunning == true

                // Special handling for aborted state
                if (isRunning.value && (ui.measurement.isAborted || state?.aborted == true)) {
                    ui.measurementFab.isDisable = true
                } else {
                    ui.measurementFab.isDisable = false
                }
            }
        }

        // Update UI with language settings
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }


    override fun dispose() {
        settingsListener?.run { ui.settings.unregister(this) }
    }

    private fun updateLanguage() {
        // Launched on the JavaFx dispatcher, so the tooltip is set on the UI thread whichever
        // listener triggers it.
        CoroutineScope(Dispatchers.JavaFx).launch {
            ui.measurementFab.tooltip = Tooltip(
                translate(
                    if (isRunning.value == true)
                        ui.stopTranslationKey
                    else
                        ui.startTranslationKey,
                    resource
                )
            )
        }
    }

    private fun stopMeasurement() {
        // Only a true answer aborts; false or null leaves the measurement running. The FAB stays
        // disabled until toggleFabButton sees running turn false.
        if (dialogs.showAbortMessage() == true) {
            ui.measurement.abort(manual = true)
            ui.measurementFab.isDisable = true
        }
    }

    private fun toggleFabButton(running: Boolean) {
        if (running) {
            // Each switch to running adds "red", and the else branch removes it.
            ui.measurementFab.styleClass += "red"
            ui.measurementFab.graphic = ui.cancelIcon
        } else {
            ui.measurementFab.styleClass -= "red"
            ui.measurementFab.graphic = ui.playIcon
            ui.measurementFab.isDisable = false
        }
        updateLanguage()
    }
}
