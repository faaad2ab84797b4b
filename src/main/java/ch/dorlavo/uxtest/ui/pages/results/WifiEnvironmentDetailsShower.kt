package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.ui.pages.wifi.WifiEnvironmentDialog

/**
 * Shows the WiFi-environment dialog for [networkInformation],
 * using the current `resource` of [controller].
 */
internal class WifiEnvironmentDetailsShower(
    private val controller: PerformanceResultDetailsController,
    private val networkInformation: NetworkInformation,
) {

    fun show() {
        // controller.resource is read when show() runs, not at construction, so the dialog gets
        // the current resource.
        WifiEnvironmentDialog.showWifiEnvironmentData(controller.resource, networkInformation)
    }
}
