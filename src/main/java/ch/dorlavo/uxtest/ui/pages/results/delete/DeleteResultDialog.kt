/*
 * Builds and shows the dialog for deleting stored results of one measurement type. show takes the
 * type's filters from AppData and creates the content UI. It then wires two header buttons,
 * select-all and delete, to that UI's controller and shows a DefaultDialog. Every close disposes
 * the content UI, but only a true result reports a deletion. Key bindings are ignored while the
 * dialog is visible.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.ignoreKeyBindings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.DefaultDialog
import ch.dorlavo.uxtest.ui.addDefaultDialogAdditionalMinimizedHeaderButton
import javafx.geometry.Pos
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object DeleteResultDialog : KoinComponent {

  private val appData: AppData by inject()
  private val resource: Resource by inject()

  fun show(measurementType: MeasurementType, onResultsDeleted: () -> Unit = {}, initResults: (Boolean) -> Unit = {}) {
    // With no else branch, this expression compiles only while its cases cover every
    // MeasurementType.
    val filters = when (measurementType) {
      MeasurementType.PERFORMANCE -> appData.filterPerformance.copy()
      MeasurementType.BUFFER_BLOAT -> appData.filterBufferBloat.copy()
    }
    // Declared before dialogUI so onFinish can refer to it. It stays null until the assignment
    // below, so a finish before then is dropped by the safe call. The close and back buttons close
    // with a null result, so the result type is nullable.
    var dialog: DefaultDialog<MeasurementType, Any, Boolean?>? = null
    // onClose lets the content UI close the dialog with its own result through the dialog
    // variable, which is assigned further down.
    val dialogUI = DeleteResultDialogUI(measurementType, initResults, filters, onClose = { dialog?.setResult(it) })
    val dialogParameters = DefaultDialog.Parameters(
      FXSize(min = 500, pref = 600, max = 800),
      FXSize(min = 500, pref = 700, max = 900),
      false,
      true,
      false,
      false
    )

    val dialogCustomization = DefaultDialog.Customization(
      dialog = {
        canPop(true)
        onPopResult(true)
      },
      titleLabel = {
        text = "results.delete.dialog.menuItem".translate(resource)
      },
      additionalHeaderContainer = { _ ->
        alignment = Pos.CENTER_RIGHT
        spacing = 8.0
        addDefaultDialogAdditionalMinimizedHeaderButton("checkbox-button", MaterialDesignC.CHECKBOX_BLANK_OUTLINE) {
          // Both header buttons are handed to dialogUI, and their actions call into its
          // controller.
          dialogUI.checkboxButton = this
          minWidth = 25.0
          minHeight = 25.0
          maxWidth = 25.0
          maxHeight = 25.0
          action { dialogUI.controller.handleSelectAllToggle() }
        }
        addDefaultDialogAdditionalMinimizedHeaderButton("delete-button", MaterialDesignD.DELETE) {
          dialogUI.deleteButton = this
          minWidth = 32.0
          minHeight = 32.0
          maxWidth = 32.0
          maxHeight = 32.0
          action { dialogUI.controller.confirmAndDelete() }
        }
      },
      onAction = dialogUI
    )

    // The onClose handler fires onResultsDeleted only for an explicit true, so a null result from
    // close or back skips the callback.
    dialog = DefaultDialog(
      contentUI = dialogUI,
      parameters = dialogParameters,
      customization = dialogCustomization,
      onClose = { result ->
        dialogUI.dispose()
        if (result == true) {
          onResultsDeleted()
        }
      }
    )

    // Send analytics event
    AnalyticsService.DIALOG_DELETE_RESULTS.addData("type", measurementType.name).send()

    // ignoreKeyBindings is turned on when the dialog reports SHOWN and off on HIDDEN, and any
    // other event name is left alone.
    dialog.show(
      initParameter = measurementType,
      dialogEventHandler = { _, e ->
        when (e.name) {
          "SHOWN" -> ignoreKeyBindings()
          "HIDDEN" -> ignoreKeyBindings(false)
        }
      }
    )
  }

}
