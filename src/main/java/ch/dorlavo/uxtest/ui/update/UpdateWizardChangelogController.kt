/*
 * Fills the update wizard's changelog page with a translated title and subtitle and an HTML
 * changelog shown in a web view. `init` makes the web view background transparent, subscribes to
 * locale changes and renders once. `dispose` removes that subscription, so re-rendering stops only
 * after it is called. Each render picks the changelog for the current language, either Base64 text
 * from the update check result or a bundled HTML file. It then injects a theme-dependent inline
 * style before loading the page.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.formatWith
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.uxtest.model.AppReady

import java.io.InputStreamReader
import java.util.Base64
import java.util.Locale

import javafx.beans.value.ChangeListener
import javafx.scene.paint.Color

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Controller for the changelog page of the update wizard
 */
internal class UpdateWizardChangelogController(
    private val ui: UpdateWizardChangelog
) : KoinComponent, Disposable {

    private val appReady: AppReady by inject()
    private val resource: Resource by inject()
    /**
     * Re-renders texts and changelog whenever the resource locale changes, passing the new locale
     * so the listener's value is used directly.
     */
    private val languageListener = ChangeListener<Locale> { _, _, newValue -> updateLanguage(newValue) }
    val model = UpdateModel()

    //region lifecycle
    fun init() {
        ui.webView.apply {
            pageFill = Color.TRANSPARENT
        }
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }
    //endregion

    //region functions
    fun updateLanguage(locale: Locale? = null) {
        val key = "update.wizard.changelog"
        // Uses the offered update's version when one is known, otherwise the running app's
        // version.
        val version = appReady.updateCheckResult.updateInfo?.version?.toString() ?: get<VersionInfoData>().appVersion

        "$key.title".translateWith(resource).formatWith(version).applyTo(ui.title.textProperty())
        "$key.subtitle".translateWith(resource).applyTo(ui.subtitle.textProperty())

        // Without a locale no changelog file can be chosen; titles are already updated, and the
        // web view keeps its previous content.
        val lang = (locale ?: resource.locale)?.language ?: return

        // prefer the Base64 encoded changelog of the update info, fall back to the bundled resource
        val changelog = (if (resource.getBoolean("force.updateDialog.resourceChangelog") == true) null else {
            appReady.updateCheckResult.updateInfo?.changelog?.get(lang)?.let {
                String(Base64.getDecoder().decode(it), Charsets.UTF_8)
            }
        }) ?: ui.javaClass.getResourceAsStream("/res/changelog_$lang.html")?.use {
            InputStreamReader(it, Charsets.UTF_8).use { reader ->
                reader.readText()
            }
        } ?: return

        val style = if (Theming.theme.isDark()) "#ffffff" else "#5b5b5b"
        // Only the placeholder is replaced; a changelog without {{style}} is loaded unstyled.
        val stylizedChangeLog = changelog.replace(
            "{{style}}",
            "font-family: Ubuntu; color: $style; border-radius: 10px;"
        )

        ui.webView.engine.loadContent(stylizedChangeLog)
    }
    //endregion
}
