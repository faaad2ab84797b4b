/*
 * Maps each tray menu page value to a newly built page object. ROOT, MEASUREMENT and RESULTS get
 * their own page classes. PERFORMANCE and BUFFERBLOAT share TrayMeasurementInfoPage and differ
 * only in the measurement type and UI jump target passed to it. Because the when is exhaustive, a
 * new enum value fails to compile until it is mapped here.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

enum class TrayMenuPage {
    ROOT,
    MEASUREMENT,
    RESULTS,
    PERFORMANCE, // shown through TrayMeasurementInfoPage
    BUFFERBLOAT, // shown through TrayMeasurementInfoPage
    ;

    companion object {
        /**
         * Only the two measurement branches read stateFlow and oldPage, so callers building the
         * other pages can leave them at their defaults.
         */
        fun getUI(
            ui: TrayMenu,
            page: TrayMenuPage,
            back: () -> Unit,
            trigger: (TrayMenuTrigger) -> Unit,
            goTo: (TrayMenuPage) -> Unit,
            stateFlow: Flow<MeasurementState<*>> = emptyFlow(),
            oldPage: TrayMenuPage? = ROOT,
        ): ATrayMenuPage =
            when (page) {
                // The root page is given no back callback.
                ROOT -> TrayRootPage(ui, goTo, trigger)
                MEASUREMENT -> TrayMeasurementPage(ui, back, goTo, trigger)
                RESULTS -> TrayResultsPage(ui, back, goTo, trigger)

                // A null previous page becomes ROOT. The default flow emits nothing, so a caller
                // that omits it gives the page no measurement state.
                PERFORMANCE ->
                    TrayMeasurementInfoPage(
                        trayMenu = ui,
                        back = back,
                        goTo = goTo,
                        trigger = trigger,
                        measurementType = MeasurementType.PERFORMANCE,
                        measurementJumpTarget = UIType.PERFORMANCE,
                        measurementStateFlow = stateFlow,
                        previous = oldPage ?: ROOT,
                    )

                BUFFERBLOAT ->
                    TrayMeasurementInfoPage(
                        trayMenu = ui,
                        back = back,
                        goTo = goTo,
                        trigger = trigger,
                        measurementType = MeasurementType.BUFFER_BLOAT,
                        measurementJumpTarget = UIType.BUFFER_BLOAT,
                        measurementStateFlow = stateFlow,
                        previous = oldPage ?: ROOT,
                    )
            }
    }
}
