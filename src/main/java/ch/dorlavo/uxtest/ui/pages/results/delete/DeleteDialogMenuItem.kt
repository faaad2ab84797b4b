/*
 * A menu item that opens the delete-results dialog for one measurement type, handing its label,
 * click action and cleanup to a controller.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.scene.control.MenuItem
import org.koin.core.component.KoinComponent

class DeleteDialogMenuItem(
  val measurementType: MeasurementType,
  val uiRefresh: (Boolean) -> Unit = { },
) : MenuItem(), KoinComponent, Disposable {

  private val controller by lazy { DeleteDialogMenuItemController(this) }

  // Reading controller here creates it, so its locale listener is registered once per item.
  init {
    controller.init()
    action { controller.openDeleteDialog() }
  }

  override fun dispose() {
    controller.dispose()
  }

}
