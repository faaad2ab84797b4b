/*
 * Builds and shows a dialog that hosts the update wizard. It gets Resource from Koin, sets the
 * dialog's size and a set of customization lambdas that bind localized texts, sends an analytics
 * event, and then shows a DefaultDialog wrapping UpdateWizardUI. The footer lambda rebuilds the
 * wizard's footer inside the dialog's footer container. The SHOWN and HIDDEN events attach the
 * dialog and switch key-binding ignoring on and off, in that order.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import ch.dorlavo.uxtest.model.ignoreKeyBindings
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.DefaultDialog

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Shows the application update wizard dialog.
 */
object UpdateWizard : KoinComponent {
    fun show() {
        //Resources
        val rs = get<Resource>()

        // UI
        val ui = UpdateWizardUI(rs)

        // Parameters
        val parameters = DefaultDialog.Parameters(
            FXSize(575, max = 600),
            FXSize(200, max = Double.NEGATIVE_INFINITY),
            false,
            false,
            false
        )

        // Customization
        val customization = DefaultDialog.Customization(
            dialog = {
                canPop(true)
                onPopResult(true)
            },
            titleLabel = {
                textProperty().bind(rs.getBinding("update.wizard.title"))
            },
            closeButton = {
                textProperty().bind(rs.getBinding("dialog.button.close"))
            },
            toggleMaximizeButton = { },
            minimizedCloseButton = {
                tooltip = Tooltip(rs.getSafeString("dialog.button.close"))
            },
            additionalHeaderContainer = { },
            contentContainer = { padding = insets(2.0) },
            footerContainer = { initial ->
                val footer = this
                ui.wizard.apply {
                    // The old footer nodes are removed first, so each rebuild does not stack a
                    // second set of buttons on the footer container.
                    footerContainer?.clear()
                    // Only the initial build passes finalize = false; every later rebuild passes
                    // true.
                    buildFooter(footer, finalize = !initial, showProgress = false)
                    update()
                }
            },
            onAction = ui.getOnActionHandler()
        )

        // Analytics
        AnalyticsService.APP_UPDATE_SHOW.send()

        // Execute
        val dlg = DefaultDialog<Any, Any, Any>(ui, parameters, customization)
        // The UI gets its DefaultDialog reference before show, while the live dialog instance is
        // only handed over when SHOWN fires.
        ui.defaultDialog = dlg
        dlg.show { dialog, overlayEvent ->
            when (overlayEvent) {
                DialogEvent.SHOWN -> {
                    ui.dialog = dialog
                    // This call is paired with ignoreKeyBindings(false) on HIDDEN, so any path
                    // that closes the dialog has to go through HIDDEN to turn it back off.
                    ignoreKeyBindings()
                }

                DialogEvent.HIDDEN -> {
                    // The UI is disposed before key bindings are turned back on.
                    ui.dispose()
                    ignoreKeyBindings(false)
                }
            }
        }
    }
}
