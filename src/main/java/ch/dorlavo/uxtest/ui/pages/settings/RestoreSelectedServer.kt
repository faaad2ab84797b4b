/*
 * Copies the stored server selection into the app settings. If none is stored, the fallback server
 * is selected in the list on the JavaFX thread.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

internal suspend fun ReferenceSystemCardController.selectDefaultServer() {
    // coroutineScope makes this function wait until the launched UI selection has finished.
    coroutineScope {
        appSettings.selectedServer = serverSelection.getSelectedServer()

        if (appSettings.selectedServer == null) {
            // Nothing stored yet: select the fallback server on the FX thread
            launch(Dispatchers.JavaFx) {
                ui.serverListView.selectionModel.select(serverSelection.getFallback())
            }
        }
    }
}
