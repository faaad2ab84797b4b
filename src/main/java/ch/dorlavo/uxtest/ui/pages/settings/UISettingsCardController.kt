/*
 * Runs a settings card where the user picks a light, dark or system theme and turns a tray menu on
 * or off, keeping the controls, the global theme and a stored preference in step. init fills the
 * theme toggles and the tray switch on the JavaFX thread, attaches a locale listener that relabels
 * the card, and subscribes to theme changes. dispose detaches the listener and all three
 * subscriptions, and reinit attaches them again. The shared ignoreThemeChange flag keeps toggle
 * selections caused by the theme from counting as user choices. Tray preference writes run on the
 * IO dispatcher through the performance database.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.TrayMenuHelper
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.scene.control.ToggleButton
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class UISettingsCardController(ui: UISettingsCard) : UIController<UISettingsCard>(ui), Reinitializable, KoinComponent {
    private val logger by lazy { createLogger() }
    private val resource: Resource by inject()
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }
    private val performanceDB: PerformanceDBService by inject()
    private var themeSub: Subscription? = null
    private var themeChangeSub: Subscription? = null
    /**
     * Set only while createThemeSub's handler moves the selection, so the selectedToggle handler
     * skips those changes and does not set the theme again or send analytics.
     */
    private var ignoreThemeChange = false
    private var trayChangeSub: Subscription? = null

    /**
     * Resets the theme to SYSTEM and the stored tray preference to false.
     */
    fun applyDefaults() {
        Theming.setTheme(Theming.Theme.SYSTEM)
        getUi().settings.selectedTheme = Theming.Theme.SYSTEM
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler(logger)) {
            performanceDB.setPreference("app.showTrayMenu", false)
            // Started only after setPreference returns, so the switch reloads the value just
            // written rather than the old one.
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                initSystemTraySettings(getUi())
            }
        }
    }

    fun init() {
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            val ui = getUi()
            initThemeModeSettings(ui)
            initSystemTraySettings(ui)
        }

        resource.localeProperty().addListener(languageListener)
        updateLanguage()

        createThemeSub()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)

        themeSub?.unsubscribe()
        themeChangeSub?.unsubscribe()
        trayChangeSub?.unsubscribe()
    }

    /**
     * Re-attaches what dispose detached. The theme change subscription is made directly here, not
     * through initThemeModeSettings, so the toggles are neither disabled nor reselected first.
     */
    override fun reinit() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()

        createThemeSub()
        createThemeChangeSub(getUi())
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            initSystemTraySettings(getUi())
        }
    }

    private fun createThemeSub() {
        themeSub = Theming.themeProperty.subscribeCompat { theme ->
            // Selection changes made here must not be treated as user input
            ignoreThemeChange = true
            when (theme) {
                Theming.Theme.LIGHT -> getUi().changeThemeGroup.selectToggle(getUi().changeThemeLight)
                Theming.Theme.DARK -> getUi().changeThemeGroup.selectToggle(getUi().changeThemeDark)
                Theming.Theme.SYSTEM -> getUi().changeThemeGroup.selectToggle(getUi().changeThemeSystem)
            }
            ignoreThemeChange = false
        }
    }

    /**
     * Any earlier subscription is dropped and the switch disabled. Only a supported tray enables
     * it again, so elsewhere the switch stays disabled.
     */
    private suspend fun initSystemTraySettings(ui: UISettingsCard) {
        val showTrayMenuSwitch = ui.showTrayMenuSwitch

        trayChangeSub?.unsubscribe()
        showTrayMenuSwitch.isDisable = true

        if (TrayMenuHelper.isTraySupported()) {
            // A missing or null preference gives false because of the == true check. The value is
            // applied before subscribing, so loading it does not trigger a save.
            showTrayMenuSwitch.isSelected = performanceDB.getPreference<Boolean>("app.showTrayMenu") == true
            trayChangeSub = showTrayMenuSwitch.selectedProperty.subscribeCompat{ _, _ ->
                CoroutineScope(Dispatchers.IO).launch(exceptionHandler(logger)) {
                    saveSystemTraySettings()
                }
            }
            showTrayMenuSwitch.isDisable = false
        }
    }

    /**
     * The toggles stay disabled while the selection is set from Theming.getTheme(). The listener
     * is only made afterwards, so this first selection never reaches createThemeChangeSub's
     * handler.
     */
    private fun initThemeModeSettings(ui: UISettingsCard) {
        themeChangeSub?.unsubscribe()
        ui.changeThemeGroup.toggles.forEach { (it as? ToggleButton)?.let {
            it.isDisable = true
        } }

        ui.changeThemeGroup.selectToggle(when (Theming.getTheme()) {
            Theming.Theme.LIGHT -> ui.changeThemeLight
            Theming.Theme.DARK -> ui.changeThemeDark
            Theming.Theme.SYSTEM -> ui.changeThemeSystem
        })
        createThemeChangeSub(ui)
        ui.changeThemeGroup.toggles.forEach { (it as? ToggleButton)?.let {
            it.isDisable = false
        } }
    }

    private fun createThemeChangeSub(ui: UISettingsCard) {
        val themeChangeProperty = ui.changeThemeGroup.selectedToggleProperty()
        themeChangeSub = themeChangeProperty.subscribeCompat { old, new ->
            if (ignoreThemeChange) return@subscribeCompat
            // Keep one theme selected at all times
            if (old != null && new == null) return@subscribeCompat ui.changeThemeGroup.selectToggle(old)
            // A null old, or one without Theme userData, falls back to the current global theme,
            // so picking the active theme changes nothing. A new toggle without Theme userData is
            // ignored.
            val oldTheme = old?.userData as? Theming.Theme ?: Theming.getTheme()
            val newTheme = (new?.userData as? Theming.Theme) ?: return@subscribeCompat
            if (newTheme != oldTheme) {
                Theming.setTheme(newTheme)
                ui.settings.selectedTheme = newTheme
                logger.traceLog { "Theme changed to: ${newTheme.name}" }
                AnalyticsService.APP_SETTINGS_SELECTED_THEME.addData("theme", newTheme.name).send()
            }
        }
    }

    /**
     * Runs on init, on reinit and on every locale change, looking each key up in resource.
     */
    private fun updateLanguage() {
        val ui = getUi()
        ui.cardTitle.updateText(resource, "settings.uiSettings.title")
        ui.showTrayMenu.updateText(resource, "settings.showTrayMenu.title")
        ui.changeTheme.updateText(resource, "settings.changeTheme.title")
        ui.changeThemeSystem.updateText(resource, "dialog.button.system")
        ui.changeThemeLight.updateText(resource, "dialog.button.light")
        ui.changeThemeDark.updateText(resource, "dialog.button.dark")
    }

    private suspend fun saveSystemTraySettings() {
        // Checked again here because this runs later on the IO dispatcher, triggered by the
        // switch.
        if (!TrayMenuHelper.isTraySupported()) return

        val selected = getUi().showTrayMenuSwitch.isSelected

        performanceDB.setPreference("app.showTrayMenu", selected)
        logger.traceLog { "Saving tray menu preference: $selected" }

        AnalyticsService.APP_SETTINGS_TRAY_ICON.addData("value", selected).send()

        // The tray menu is shown for the card's window only while the card is in a scene with a
        // window. Clearing the switch hides it.
        if (selected) getUi().cardPane.card.scene?.window?.let { TrayMenuHelper.showAWTTrayMenu(it as Stage) }
        else TrayMenuHelper.hideAWTTrayMenu()
    }
}
