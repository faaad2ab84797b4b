/*
 * Shows a dialog for a reachability status and lets the user act on it. The status and measurement
 * service go to ReachabilityDialogUI, which supplies the action handler. A DefaultDialog is built
 * around that UI, with a reload button in the header and a start-measurement button in the footer.
 * Global key bindings are switched off while the dialog is shown and restored after it hides.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.model.ignoreKeyBindings
import ch.dorlavo.uxtest.ui.DefaultDialog
import ch.dorlavo.uxtest.ui.addDefaultDialogAdditionalMinimizedHeaderButton
import ch.dorlavo.uxtest.ui.addDefaultDialogFooterButton
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignP
import org.kordamp.ikonli.materialdesign2.MaterialDesignR
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

internal object ReachabilityDialog : KoinComponent {

    fun show(
        status: Pair<ReachabilityCheck.IPCheckStatus, ReachabilityCheck.Status>,
        service: MeasurementService<*>,
        isMultiMeasurement: Boolean
    ) {
        val resource = get<Resource>()

        val ui = ReachabilityDialogUI(status, service, isMultiMeasurement)
        val parameters = DefaultDialog.Parameters(
            sizeWidth = FXSize(575, max = 600),
            sizeHeight = FXSize(200, max = Double.NEGATIVE_INFINITY),
            maximizable = false, maximized = false, minimizedCloseButton = false
        )
        // Each lambda customizes one part of the dialog. Button presses are not handled here; they
        // go to ui.onActionHandler through onAction.
        val customization = DefaultDialog.Customization(
            dialog = {
                canPop(true)
                onPopResult(true)
            },
            titleLabel = {
                textProperty().bind(resource.getBinding("dialog.noInternet.label.title"))
            },
            closeButton = {
                textProperty().bind(resource.getBinding("dialog.button.close"))
            },
            toggleMaximizeButton = {
            },
            minimizedCloseButton = { tooltip = Tooltip(resource.getSafeString("dialog.button.close")) },
            additionalHeaderContainer = {
                addDefaultDialogAdditionalMinimizedHeaderButton(
                    id = ReachabilityDialogConstants.ID_RELOAD,
                    icon = MaterialDesignR.RELOAD
                ) {

                }
            },
            contentContainer = {

            },
            footerContainer = { maximized ->
                addDefaultDialogFooterButton(
                    id = ReachabilityDialogConstants.ID_START_MEASUREMENT,
                    maximized = maximized,
                    icon = MaterialDesignP.PLAY
                ) {
                    // The label follows the locale binding. The safe cast skips recoloring when
                    // the graphic is not a FontIcon.
                    textProperty().bind(resource.getBinding("default.button.start"))
                    (graphic as? FontIcon)?.iconColor = Theming.colorText
                }
            },
            onAction = ui.onActionHandler
        )
        // ui.dialog is assigned before show, so the UI's handlers can already reach the dialog
        // when the first events arrive.
        val dialog = DefaultDialog<Any?, Any?, Any?>(ui, parameters, customization).also { ui.dialog = it }
        dialog.show { _, event ->
            when (event) {
                DialogEvent.SHOWN -> ignoreKeyBindings()
                // The UI is disposed on hide. This call restores the key bindings that the SHOWN
                // branch switched off.
                DialogEvent.HIDDEN -> {
                    ui.dispose()
                    ignoreKeyBindings(false)
                }
            }
        }
    }
}

/**
 * These ids tag the reload and start buttons so that they can be told apart.
 */
private object ReachabilityDialogConstants {
    const val ID_RELOAD = "reachabilityDialog.reload"
    const val ID_START_MEASUREMENT = "reachabilityDialog.startMeasurement"
}
