/*
 * Keeps the card's location and signed-PowerShell-script switches in step with AppSettings and
 * SettingsService. init subscribes to both switches and to the resource locale, so each toggle
 * runs a save method that copies the switch state into appSettings and settings. update copies
 * appSettings back into the switches. dispose drops the locale listener and both subscriptions,
 * and reinit adds them again. The PowerShell switch starts disabled and is enabled only by
 * initAllowPowerShellScripts, and every text and tooltip is looked up by key from resource and
 * refreshed when the locale changes.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translate
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.infoLog
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.SettingsService
import io.github.z4kn4fein.semver.toVersion
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class OtherSettingsCardController(ui: OtherSettingsCard) : UIController<OtherSettingsCard>(ui), Reinitializable, KoinComponent {

    private val logger by lazy { createLogger(this) }

    private val appData by inject<AppData>()
    private val appSettings by inject<AppSettings>()

    private val resource by inject<Resource>()

    /**
     * Held in a field so that dispose can remove the same listener instance that init and reinit
     * add.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }
    private val settings by inject<SettingsService>()

    fun update() {
        initLocationSettings(ui)
        initAllowPowerShellScripts(ui)
    }

    /**
     * notify is switched off while both fields are reset, then switched on again before
     * notifyListener(true) is called once.
     */
    fun applyDefaults() {
        appSettings.notify = false

        appSettings.useLocation = AppSettings.DEFAULT.useLocation
        appSettings.allowSignedPowerShellScripts = AppSettings.DEFAULT.allowSignedPowerShellScripts

        appSettings.notify = true
        appSettings.notifyListener(true)

        // Both save calls read the switch states, not appSettings, so the switches show the defaults
        // first; analytics is sent even if nothing changed.
        update()
        saveLocationSettings()
        saveAllowPowerShellScripts()
    }

    fun init() {

        // Kept so dispose can unsubscribe; init never calls update, so the switches keep whatever
        // state they had until update or reinit runs.
        locationToggleSub = ui.locationSwitch.selectedProperty.subscribeCompat { _, _ ->
            saveLocationSettings()
        }
        // Stays disabled unless initAllowPowerShellScripts later finds a supported Windows build
        // with restricted PowerShell.
        ui.allowPowerShellScriptsSwitch.isDisable = true
        allowPowerShellScriptsToggleSub = ui.allowPowerShellScriptsSwitch.selectedProperty.subscribeCompat { _, _ ->
            saveAllowPowerShellScripts()
        }

        resource.localeProperty().addListener(languageListener)
        updateLanguage()

    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)

        locationToggleSub?.unsubscribe()
        allowPowerShellScriptsToggleSub?.unsubscribe()
    }

    /**
     * dispose removes the locale listener and the switch subscriptions, so they are added again here;
     * the switches are refreshed before they are subscribed, so refreshing saves nothing.
     */
    override fun reinit() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
        update()
        locationToggleSub = ui.locationSwitch.selectedProperty.subscribeCompat { _, _ ->
            saveLocationSettings()
        }
        allowPowerShellScriptsToggleSub = ui.allowPowerShellScriptsSwitch.selectedProperty.subscribeCompat { _, _ ->
            saveAllowPowerShellScripts()
        }
    }
    /**
     * Null until init or reinit runs; dispose uses safe calls, so calling it before init does
     * nothing to these subscriptions.
     */
    private var locationToggleSub: Subscription? = null
    private var allowPowerShellScriptsToggleSub: Subscription? = null

    private fun updateLanguage() {
        ui.cardTitle.updateText(resource, "settings.otherSettings.title")

        ui.labelLocationToggle.updateText(resource,
                "dialog.settings.label.location",
                "dialog.settings.label.location.tooltip",
                FXSize(max = 300)
        )


        // The label may be absent from the card, in which case this text update is skipped.
        ui.labelAllowPowerShellScriptsToggle?.updateText(resource,
                "dialog.settings.label.win.allowSignedPowerShellScripts",
                "dialog.settings.label.win.allowSignedPowerShellScripts.tooltip"
        )
        // The tooltip key follows the switch state, e.g. a selected switch uses
        // "dialog.settings.label.win.allowSignedPowerShellScripts.on.tooltip".
        ui.allowPowerShellScriptsSwitch.installTooltip("dialog.settings.label.win.allowSignedPowerShellScripts.${if (ui.allowPowerShellScriptsSwitch.isSelected) "on" else "off"}.tooltip".translate(resource))
    }

    private fun initLocationSettings(ui: OtherSettingsCard) {
        // useLocation can be null, which shows the switch as off.
        ui.locationSwitch.isSelected = appSettings.useLocation == true
    }

    /**
     * appSettings is written only when the value differs, but settings is always written, with
     * null mapped to false.
     */
    private fun saveLocationSettings() {
        val old = appSettings.useLocation
        val locationEnabled = isLocationEnabled()
        if (old != locationEnabled) {
            appSettings.useLocation = locationEnabled
        }
        settings.useLocation = appSettings.useLocation == true
        logger.traceLog { "Location settings updated: $locationEnabled" }
    }

    private fun isLocationEnabled(): Boolean {
        return ui.locationSwitch.isSelected
    }

    private fun initAllowPowerShellScripts(ui: OtherSettingsCard) {
        // Prefers the system info cached in appSettings and collects it only when none is stored.
        val info = appSettings.systemInfo ?: GetSystemInfo.collect(false)
        if (info is SystemInfoWindows) {
            // The patch part of the parsed version holds the build, e.g. "10.0.19045" gives 19045
            // and passes, while "6.3.9600" gives 9600 and leaves the switch untouched.
            val minVersion = info.osDetailedVersion?.toVersion()
            // only offered on Windows build 10240 or later
            if ((minVersion != null && minVersion.patch >= 10240) && appData.powerShellRestricted) {
                ui.allowPowerShellScriptsSwitch.isDisable = false
                ui.allowPowerShellScriptsSwitch.isSelected = appSettings.allowSignedPowerShellScripts == true
            }
        }
    }

    /**
     * Same change-then-store steps as saveLocationSettings, applied to
     * allowSignedPowerShellScripts.
     */
    private fun saveAllowPowerShellScripts() {
        val old = appSettings.allowSignedPowerShellScripts
        val allowPowerShellScripts = isAllowPowerShellScripts()
        if (old != allowPowerShellScripts) {
            appSettings.allowSignedPowerShellScripts = allowPowerShellScripts
        }
        settings.allowSignedPowerShellScripts = appSettings.allowSignedPowerShellScripts == true
        logger.traceLog { "PowerShell script settings updated: $allowPowerShellScripts" }
        // Sent on every save, including the one forced by applyDefaults.
        AnalyticsService.APP_SETTINGS_ALLOW_POWERSHELL_SCRIPTS.addData("source", "settings").addData("value", appSettings.allowSignedPowerShellScripts).send()
        // Reads the switch again rather than the local value; when allowed, runs the process-init
        // hook resolved from Koin on the shared PersistentCommandProcess.process.
        if (isAllowPowerShellScripts()) {
            logger.infoLog { "PowerShell scripts are now allowed." }
            // A failing hook is logged and not rethrown, so the tooltip below is still updated.
            try {
                get<PersistentCommandProcess.OnProcessInit>().onInit(PersistentCommandProcess.process)
            } catch (e: Exception) {
                logger.error("Failed to execution additional Persistent Command Process initialization!", e)
            }
        }
        // Refreshes the tooltip to the newly saved state, matching the key chosen in
        // updateLanguage.
        ui.allowPowerShellScriptsSwitch.installTooltip("dialog.settings.label.win.allowSignedPowerShellScripts.${if (allowPowerShellScripts) "on" else "off"}.tooltip".translate(resource))
    }

    private fun isAllowPowerShellScripts(): Boolean {
        return ui.allowPowerShellScriptsSwitch.isSelected
    }
}
