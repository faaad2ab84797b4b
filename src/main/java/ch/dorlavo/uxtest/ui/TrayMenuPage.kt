package ch.dorlavo.uxtest.ui

import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

enum class TrayMenuPage {
    ROOT,
    MEASUREMENT,
    RESULTS,
    PERFORMANCE, // shown through TrayMeasurementInfoPage
    BUFFERBLOAT, // shown through TrayMeasurementInfoPage
    ;

    companion object {
        /**
         * Builds a new page object on every call; PERFORMANCE and BUFFERBLOAT share one page class
         * and differ only in measurement and UI type.
         */
        fun getUI(
            trayMenu: TrayMenu,
            page: TrayMenuPage,
            back: () -> Unit,
            goTo: (TrayMenuPage) -> Unit,
            trigger: (TrayMenuTrigger) -> Unit,
            measurementStateFlow: Flow<MeasurementState<*>?> = flowOf<MeasurementState<*>?>(null),
            previous: TrayMenuPage? = ROOT,
        ): ATrayMenuPage =
            when (page) {
                // ROOT is the only page built without a back callback.
                ROOT -> TrayRootPage(trayMenu, goTo, trigger)
                MEASUREMENT -> TrayMeasurementPage(trayMenu, back, goTo, trigger)
                RESULTS -> TrayResultsPage(trayMenu, back, goTo, trigger)

                // A null previous page becomes ROOT. The default flow emits only null, so a caller
                // that omits it gives the page no measurement state.
                PERFORMANCE ->
                    TrayMeasurementInfoPage(
                        trayMenu = trayMenu,
                        back = back,
                        goTo = goTo,
                        trigger = trigger,
                        measurementType = MeasurementType.PERFORMANCE,
                        uiType = UIType.PERFORMANCE,
                        measurementState = measurementStateFlow,
                        previous = previous ?: ROOT,
                    )

                BUFFERBLOAT ->
                    TrayMeasurementInfoPage(
                        trayMenu = trayMenu,
                        back = back,
                        goTo = goTo,
                        trigger = trigger,
                        measurementType = MeasurementType.BUFFER_BLOAT,
                        uiType = UIType.BUFFER_BLOAT,
                        measurementState = measurementStateFlow,
                        previous = previous ?: ROOT,
                    )
            }
    }
}
