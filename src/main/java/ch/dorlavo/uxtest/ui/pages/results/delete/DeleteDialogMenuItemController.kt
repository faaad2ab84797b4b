/*
 * Keeps the menu item's label in the current locale and opens the delete dialog when asked. init
 * must run before use, and dispose removes the locale listener that init added.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class DeleteDialogMenuItemController(val ui: DeleteDialogMenuItem) : KoinComponent, Disposable {

  private val logger by lazy { createLogger() }
  private val resource: Resource by inject()

  /**
   * Held in a field so that dispose removes the same listener instance that init registered.
   */
  private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

  fun openDeleteDialog() {
    logger.info("Opening delete mode dialog for ${ui.measurementType}")

    // A completed deletion refreshes the owner with true, and the dialog also receives uiRefresh
    // itself as initResults.
    DeleteResultDialog.show(ui.measurementType, onResultsDeleted = {
      logger.info("Results were deleted, triggering refresh")
      ui.uiRefresh(true)
    }, initResults = ui.uiRefresh)
  }

  fun init() {
    resource.localeProperty().addListener(languageListener)
    updateLanguage()
  }

  override fun dispose() {
    resource.localeProperty().removeListener(languageListener)
  }

  private fun updateLanguage() {
    "results.delete.dialog.menuItem".translateWith(resource).applyTo(ui.textProperty())
  }

}
