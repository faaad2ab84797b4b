/*
 * Opens an overlay dialog that shows Wi-Fi environment data for one NetworkInformation, reusing
 * the Wi-Fi environment page UI as its content. The UI object gets the data first. It is then
 * passed to DefaultDialog both as content and as the handler for header button actions. While the
 * dialog is shown, application key bindings are ignored, and they are re-enabled once it hides.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.ignoreKeyBindings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.DefaultDialog
import ch.dorlavo.uxtest.ui.addDefaultDialogAdditionalMinimizedHeaderButton

import org.koin.core.component.KoinComponent
import org.kordamp.ikonli.materialdesign2.MaterialDesignH

object WifiEnvironmentDialog : KoinComponent {

    fun showWifiEnvironmentData(resource: Resource, data: NetworkInformation) {

        val ui = WifiEnvironmentDialogUI()
        // The data is assigned before the dialog is built and shown.
        ui.initParam = data

        val parameters = DefaultDialog.Parameters(
            sizeWidth = FXSize(640, null, 720),
            sizeHeight = FXSize(400, null, 450),
            maximizable = false,
            maximized = false,
            minimizedCloseButton = false
        )

        val customization = DefaultDialog.Customization(
            dialog = {
                canPop(true)
                onPopResult(true)
            },
            titleLabel = {
                textProperty().bind(resource.getBinding("dialog.wifi.environment.title"))
            },
            closeButton = {
                textProperty().bind(resource.getBinding("dialog.button.close"))
            },
            toggleMaximizeButton = { },
            minimizedCloseButton = {
                tooltip = Tooltip(resource.getSafeString("dialog.button.close"))
            },
            additionalHeaderContainer = {
                addDefaultDialogAdditionalMinimizedHeaderButton(
                    WifiEnvironmentDialogConstants.ID_HELP,
                    MaterialDesignH.HELP_CIRCLE
                ) { installTooltip(translate("generic.showHelp.tooltip", resource)) }
            },
            footerContainer = {},
            onAction = ui
        )

        // On HIDDEN, the UI is disposed before key bindings are restored. Any other event falls
        // through the when and does nothing.
        DefaultDialog<Any?, Any?, Any?>(ui, parameters, customization).show { _, event ->
            when (event) {
                DialogEvent.SHOWN -> ignoreKeyBindings()
                DialogEvent.HIDDEN -> {
                    ui.dispose()
                    ignoreKeyBindings(false)
                }
            }
        }
    }
}
