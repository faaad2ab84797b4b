/*
 * Drives a results menu item: it keeps the item's label translated and opens an overlay dialog
 * that hosts the export wizard for the item's measurement type. init must run first, because it
 * adds the locale listener and sets the first label. dispose removes that listener, so it pairs
 * with init. exportResults returns the dialog's result, which the wizard sets to true when it
 * finishes.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translate
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.export.ExportResultsWizardPages
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.layout.Priority
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExportResultsMenuItemController(val ui: ExportResultsMenuItem) : Disposable, KoinComponent {
    private val logger: Logger by lazy { createLogger() }

    private val resource: Resource by inject()
    /**
     * Ignores the old and new values and reads the translation again, so any locale switch
     * relabels the item.
     */
    private val languageListener = ChangeListener<Locale?> { _, _, _ ->
        updateLanguage()
    }

    /**
     * Translated again on each read, so the dialog title follows the locale that is active when
     * exportResults runs.
     */
    val exportResultsText: String
        get() = "results.export.menuItem".translate(resource)

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    private val dialogs: OverlayDialog by inject()

    /**
     * The dialog is a fixed 640 by 480, which leaves a margin of 20 in each dimension around the
     * 620 by 460 card content.
     */
    fun exportResults(): Boolean? = dialogs.show(
        width = FXSize(640, max = 640),
        height = FXSize(480, max = 480)
    ) {
        createCardPane(
            exportResultsText,
            fillHeight = true
        ) { _, _ ->
            applySize(FXSize(620, max = 620), FXSize(460, max = 460))
            // Lifts the upper bounds after applySize so the box can stretch to fill the card.
            maxHeight = Double.MAX_VALUE
            maxWidth = Double.MAX_VALUE
            setVgrow(Priority.ALWAYS)
            alignment = Pos.CENTER

            children.add(
                Wizard(
                    resource = resource,
                    pageToUIMapping = ExportResultsWizardPages
.pageToUIMapping(ui.measurementType),
                ) {
                    // Wizard finished: release it and close the dialog with a positive result
                    dispose()
                    // this@show targets the dialog scope rather than the card or the wizard, so
                    // this result reaches the value exportResults returns.
                    this@show.result = true
                    this@show.close()
                }.initAndBuild()
                    .apply {
                        maxHeight = Double.MAX_VALUE
                        maxWidth = Double.MAX_VALUE
                        setVgrow(Priority.ALWAYS)
                    }
            )

            // Sent while the content is built, before the user steps through any wizard page.
            AnalyticsService.WIZARD_EXPORT.send()
        }.card
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    private fun updateLanguage() {
        "results.export.menuItem".translateWith(resource) applyTo ui.textProperty()
    }

}
