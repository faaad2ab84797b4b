/*
 * Loads the server list into the settings card and animates the swap from the waiting box to the
 * server grid. If the fetch returns null, the spinner is hidden and nothing else changes.
 * Otherwise the waiting box fades out and is removed, and only then does the grid fade in. When
 * that fade-in ends, the sorted and filtered lists are built, the toggle filter is applied and the
 * earlier selection is restored. The preventRedundantSettingsSave flag stays true while the items
 * and the selection change.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle
import java.util.Comparator
import javafx.animation.FadeTransition
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.event.EventHandler
import javafx.util.Duration

internal suspend fun ReferenceSystemCardController.loadServerList(serverToggle: ServerToggle?) {
    try {
        // The waiting message's id and text properties go into the fetch together with the
        // request.
        val allServers = serverListService.fetchServerList(
            ui.waitingMessage.idProperty(),
            ui.waitingMessage.textProperty()
        ) ?: run {
            ui.waitingIcon.isVisible = false
            return
        }

        // This fade is only built here and is played from the waiting box's finish handler, so the
        // two 125 ms fades run one after the other, 250 ms in all.
        val fadeServerGrid = FadeTransition(Duration.millis(125.0), ui.serverGrid).apply {
            isAutoReverse = false
            cycleCount = 1
            fromValue = 0.0
            toValue = 1.0
            onFinished = EventHandler {
                // The stored server is matched against the new list by hostname, port and
                // testPorts, so the row that gets selected is an element of allServers.
                val selectedServer: HSIServer? =
                    appSettings.selectedServer?.let {
                        allServers.findServer(it.hostname, it.port, it.testPorts)
                    }

                ui.serverGrid.isDisable = false
                // Cleared again only after the items and the selection have been set.
                preventRedundantSettingsSave = true
                sortedList = SortedList(FXCollections.observableArrayList(allServers.serverList)).also {
                    it.comparator = Comparator.comparing { hsiServer -> hsiServer.name }
                }
                // The filter wraps the sorted list, so any toggle filters a view that is already
                // ordered by name.
                filteredList = FilteredList(sortedList)

                (serverToggle ?: ServerToggle.ALL).selectServerToggle()
                ui.serverListView.items = filteredList

                // If the stored server has no match, the first row is selected.
                ui.serverListView.selectionModel.apply {
                    selectedServer?.also { select(it) } ?: select(0)
                }

                preventRedundantSettingsSave = false
                ui.selectedServerLabel.text = selectedServer?.name ?: ""
                // The list stays disabled while the autoselect toggle is on.
                ui.serverListView.isDisable = ui.toggleAutoselectOn.isSelected
            }
        }

        FadeTransition(Duration.millis(125.0), ui.waitingBox).apply {
            isAutoReverse = false
            cycleCount = 1
            fromValue = 1.0
            toValue = 0.0
            onFinished = EventHandler {
                ui.serverStack.children.remove(ui.waitingBox)
                // Opacity is set to zero so the grid starts hidden, matching the fade's fromValue
                // of 0.
                ui.serverGrid.opacity = 0.0
                fadeServerGrid.play()
            }
        }.play()
    } catch (e: Exception) {
        // On any failure the spinner is hidden, but the waiting box stays in the stack.
        ui.waitingIcon.isVisible = false
    }
}
