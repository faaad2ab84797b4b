/*
 * A tray menu page that shows the progress of one measurement. It creates its
 * TrayMeasurementInfoUI in build and disposes that UI in dispose, so it owns the UI's lifetime.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.scene.Node
import kotlinx.coroutines.flow.Flow

class TrayMeasurementInfoPage(
    trayMenu: TrayMenu, previous: TrayMenuPage = TrayMenuPage.ROOT, back: () -> Unit,
    goTo: (TrayMenuPage) -> Unit,
    trigger: (TrayMenuTrigger) -> Unit,
    private val measurementType: MeasurementType,
    private val measurementJumpTarget: UIType,
    private val measurementStateFlow: Flow<MeasurementState<*>>,
) : ATrayMenuPage(
    trayMenu,
    previous,
    back,
    goTo,
    trigger
) {

    /**
     * Maps each measurement type to its page; the when has a branch for each of the two types.
     */
    override val page: TrayMenuPage get() {
        return when (measurementType) {
            MeasurementType.PERFORMANCE -> TrayMenuPage.PERFORMANCE
            MeasurementType.BUFFER_BLOAT -> TrayMenuPage.BUFFERBLOAT
        }
    }

    private lateinit var ui: TrayMeasurementInfoUI

    override fun build(): Node {
        ui = TrayMeasurementInfoUI(trigger, measurementType, measurementJumpTarget, measurementStateFlow)
        return ui.initAndBuild(trayMenu)
    }

    /**
     * dispose must come after build, because before build the lateinit ui has not been set and
     * reading it throws.
     */
    override fun dispose() {
        ui.dispose()
    }
}
