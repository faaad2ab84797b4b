/*
 * Drives a settings card that shows the current measurement series for either performance or
 * buffer-bloat tests and lets the user start a new one. The card's measurementType picks the
 * settings object, service call, analytics data and translation keys used throughout. init adds a
 * locale listener and fills every text, dispose removes that listener, and reinit simply runs init
 * again, so calls should alternate to avoid a second registration. A confirmed increase stores the
 * new series, sends analytics and then redraws all texts through updateLanguage so the labels show
 * the new numbers.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.SettingsService
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class NewSeriesCardController(ui: NewSeriesCard) : UIController<NewSeriesCard>(ui), Reinitializable, KoinComponent {

    private val logger by lazy { createLogger(this) }

    private val resource: Resource by inject()
    private val appSettings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()
    private val settingsService: SettingsService by inject()
    private val settingsDialogs: SettingsDialogs by inject()

    /**
     * Held in a field so dispose removes the very instance init added; a new lambda would not
     * match and the old listener would stay attached.
     */
    private val languageListener = ChangeListener<Locale?> { _, _, _ -> updateLanguage() }

    fun showHelpSeries() {
        AnalyticsService.APP_SETTINGS_HELP_PERFORMANCE_SERIES.send()
        settingsDialogs.createHelpSeriesDialog()
    }

    fun increaseSeries() {
        // Compared with true because the dialog result is nullable; null and false both skip the
        // increase.
        if (settingsDialogs.createConfirmNewSeriesDialog() == true)
            doIncreaseSeries()
    }

    private fun doIncreaseSeries() {
        val success = when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> settingsService.increasePerformanceSeries()
            MeasurementType.BUFFER_BLOAT -> settingsService.increaseBufferBloatSeries()
        }
        // On failure no analytics event is sent and the labels keep their old values.
        if (!success)
            logger.warn("The increased measurement series couldn't be stored to the database and runtime settings.")
        else {
            when (ui.measurementType) {
                MeasurementType.PERFORMANCE -> {
                    // The "to" value is read after the service call has returned, so it reflects
                    // whatever the settings hold after the increase.
                    AnalyticsService.APP_SETTINGS_SERIES_INCREASED
                        .addData("service", ui.measurementType.name)
                        .addData("to", appSettings.performanceSeriesId)
                        .send()
                }
                MeasurementType.BUFFER_BLOAT -> {
                    AnalyticsService.APP_SETTINGS_SERIES_INCREASED
                        .addData("service", ui.measurementType.name)
                        .addData("to", bufferBloatSettings.series)
                        .send()
                }
            }
            updateLanguage()
        }
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    override fun reinit() = init()

    private fun updateLanguage() {
        // The title joins the translated tab name and the translated series title with ": ", and
        // is rebuilt on every locale change.
        ui.cardTitle.text = translate(
            when (ui.measurementType) {
                MeasurementType.PERFORMANCE -> "settings.tabs.performance"
                MeasurementType.BUFFER_BLOAT -> "settings.tabs.bufferBloat"
            }, resource
        ) + ": " + translate("dialog.newSeries.label.title", resource)
        ui.cardPane.icon.graphic.installTooltip(translate("generic.showHelp.tooltip", resource))
        ui.labelSeriesCurrent.updateText(resource, "dialog.newSeries.label.current")

        // The series id comes first and the test or measurement id second, matching the order of
        // the format arguments below.
        val (id1, id2) = when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> {
                appSettings.performanceSeriesId to appSettings.performanceTestId
            }
            MeasurementType.BUFFER_BLOAT -> {
                bufferBloatSettings.series to bufferBloatSettings.measurement
            }
        }

        ui.labelSeriesCurrentValue.updateText(resource, "dialog.newSeries.label.current.format", args = arrayOf(id1, id2))

        // Without a current series the next one is shown as 2
        val nextId = (id1 ?: 1L) + 1
        // For current series 4 the button label receives 5 as its argument.
        ui.buttonIncrease.updateText(resource, "dialog.newSeries.button.new", args = arrayOf(nextId))
    }
}
