/*
 * Declares what a controller for MeasurementResults must provide, generic over the result item
 * type: a list view of those items, a details pane, loading results, dialog mode and clearing the
 * selection.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import javafx.scene.layout.Pane

abstract class MeasurementResultsController<RESULT_TYPE>(ui: MeasurementResults)
    : UIController<MeasurementResults>(ui) {

    abstract fun createListView(): PrettyListView<RESULT_TYPE>

    abstract fun buildDetails(): Pane

    abstract fun initResults(force: Boolean = false)

    abstract fun setIsDialog(isDialog: Boolean)

    abstract fun clearSelection()
}
