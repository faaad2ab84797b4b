/*
 * A menu item bound to one measurement type that hands all exporting to its controller, which init
 * sets up, the action runs and dispose releases.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.scene.control.MenuItem

class ExportResultsMenuItem(val measurementType: MeasurementType) : MenuItem(), Disposable {
    private val controller by lazy { ExportResultsMenuItemController(this) }

    /**
     * Touching the lazy controller here creates it during construction.
     */
    init {
        controller.init()

        action {
            controller.exportResults()
        }
    }

    override fun dispose() {
        controller.dispose()
    }
}
