/*
 * Drives the import wizard's strategy page. It turns the radio selection into an import strategy
 * and folds that strategy and the dry-run checkbox into an ImportModel, which it replaces with a
 * copy on each change. The page counts as ready once a strategy is set. On every locale change it
 * retranslates the labels and decides which choices to show by comparing the imported metadata's
 * user id with the settings' user id. Call init once before use; dispose removes the locale
 * listener that init adds.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.ImportExportService
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ImportStrategyController(private val ui: ImportStrategy) : KoinComponent, Disposable {

    // ============================================================
    //region Injections

    private val settings: AppSettings by inject()
    private val resource: Resource by inject()
    private val service: ImportExportService by inject()

    //endregion
    //region Properties

    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)
    val strategy = SimpleObjectProperty<ch.dorlavo.uxtest.services.ImportStrategy?>(null)
    /**
     * The listeners replace this with copies, and updateLanguage reads its metadata, so a model
     * holding new metadata only changes radio visibility on the next updateLanguage call.
     */
    var model = ImportModel()

    //endregion
    //region Initialise   ====================================================

    fun init() {
        // listen to toggle changes
        ui.toggleGroup.selectedToggleProperty().addListener { _, old, toggle ->
            if (old != null && toggle == null)
                // Clicking the selected toggle would clear the group, so the old toggle is
                // selected again and a strategy can never return to none; the reselection runs
                // this listener again with the old toggle.
                ui.toggleGroup.selectToggle(old) // prevent losing selection
            else when (toggle) {
                ui.radioKeep -> strategy.value = ch.dorlavo.uxtest.services.ImportStrategy.USE_CURRENT_USER_ID
                ui.radioReplace -> strategy.value = ch.dorlavo.uxtest.services.ImportStrategy.USE_IMPORTED_USER_ID
                ui.radioOverwrite -> strategy.value = ch.dorlavo.uxtest.services.ImportStrategy.OVERWRITE_COMPLETELY
                ui.radioMerge -> strategy.value = ch.dorlavo.uxtest.services.ImportStrategy.MERGE_SAME_USER_ID
                else -> strategy.value = null
            }
        }
        // The lambda parameter shadows the property; for example, picking radioMerge stores
        // MERGE_SAME_USER_ID in the model and sets ready to true.
        strategy.addListener { _, _, strategy ->
            model = model.copy(importStrategy = strategy)
            ready.value = strategy != null
        }
        ui.checkDryRun.selectedProperty().addListener { _, _, dryRun ->
            model = model.copy(dryRun = dryRun)
        }

        resource.localeProperty().addListener(languageListener)
        // Sets the texts and visibility right away instead of waiting for the first locale change.
        updateLanguage()
    }

    override fun dispose() {
        // This works because languageListener is a single stored instance, the same one init
        // added.
        resource.localeProperty().removeListener(languageListener)
    }

    //endregion
    //region Event Handler  ==================================================

    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    //endregion
    //region Update Methods    ===============================================

    fun updateLanguage() {
        ui.title.text = translate("wizard.import.strategy.title", resource)
        ui.subtitle.text = translate("wizard.import.strategy.subtitle", resource)
        ui.radioKeep.text = translate("wizard.import.strategy.keepCurrentUserId", resource)
        ui.radioReplace.text = translate("wizard.import.strategy.useImportUserId", resource)
        ui.radioOverwrite.text = translate("wizard.import.strategy.overwrite", resource)
        ui.radioMerge.text = translate("wizard.import.strategy.merge", resource)
        ui.checkDryRun.text = translate("wizard.import.strategy.dryRun", resource)

        // check for user id and set visibility of components
        if (settings.userId == model.metadata?.userId) { // same user id
            // With no metadata the right side is null, so this branch is taken only when the
            // settings' user id is null too.
            ui.msg.text = translate("wizard.import.strategy.sameUserId", resource)
            ui.radioKeep.isVisible = false
            ui.radioReplace.isVisible = false
            ui.radioMerge.isVisible = true
        } else { // different user id
            ui.msg.text = translate("wizard.import.strategy.differentUserId", resource)
            ui.radioKeep.isVisible = true
            ui.radioReplace.isVisible = true
            ui.radioMerge.isVisible = false
        }

        // show/hide dry run switch in dev mode
        ui.checkDryRun.isVisible = service.isDevBuild
    }

    //endregion
}
