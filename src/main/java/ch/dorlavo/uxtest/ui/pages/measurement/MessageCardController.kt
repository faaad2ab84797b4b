/*
 * Drives a measurement message card: it listens to the measurement's state, loop-message and
 * status-message flows on the JavaFX thread and writes them into the card's labels. It keeps the
 * card itself visible only while at least one of its four labels is visible. When a persisted run
 * reaches its done phase, it keeps the performance details or buffer bloat result and the final
 * state, and shows a problems link styled by the first limitation after sorting. showResult and
 * showLimitations later build overlay dialogs from those kept values and send analytics data
 * first. init wires everything up, and dispose cancels the flow collectors.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.pages.performance.limits.LimitationEntry
import ch.dorlavo.uxtest.ui.pages.performance.limits.LimitationsDialog
import ch.dorlavo.uxtest.ui.pages.results.BufferBloatResultDetails
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultDetails

import javafx.scene.layout.Pane

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The type parameters tie one phase type to both the service and the state, so one card class
 * serves both performance and buffer bloat measurements.
 */
class MessageCardController<
        PHASE: MeasurementPhase,
        SERVICE: MeasurementService<PHASE>,
        STATE: MeasurementState<PHASE>
        >(ui: MessageCard<PHASE, SERVICE, STATE>)
    : UIController<MessageCard<PHASE, SERVICE, STATE>>(ui), KoinComponent
{

    // Both are injected through Koin when first used.
    private val resource: Resource by inject()
    private val dialog: OverlayDialog by inject()

    // Set only when a state reaches its done phase and is persisted; the limitations dialog reads
    // its network information.
    private var finalState: STATE? = null
    private var performanceDetails: PerformanceDetails? = null
    private var bufferBloatResult: BufferBloatResult? = null
    // The flow collectors started in init, cancelled when the card is disposed.
    private val collectors = mutableListOf<Job>()

    // Opens the limitations overlay, built from the network information of the last finished run.
    fun showLimitations() {
        showDialog(dialog, UIType.LIMITATIONS_DIALOG)
    }

    // Performance details take precedence when both results are set; with neither set, nothing is
    // shown.
    fun showResult() {
        if(performanceDetails != null) {
            showDialog(dialog, UIType.PERFORMANCE_RESULT_DETAILS)
        } else if(bufferBloatResult != null) {
            showDialog(dialog, UIType.BUFFER_BLOAT_RESULT_DETAILS)
        }
    }

    fun init() {

        // The problems and details links stay hidden until a finished run makes them visible.
        ui.problems.isVisible = false
        ui.details.isVisible = false

        // A visibility change on any of the four labels recomputes whether the card as a whole is
        // shown.
        ui.loopMessage.visibleProperty().addListener { _, _, _ ->  toggleCardVisibility() }
        ui.statusMessage.visibleProperty().addListener { _, _, _ -> toggleCardVisibility() }
        ui.problems.visibleProperty().addListener { _, _, _ -> toggleCardVisibility() }
        ui.details.visibleProperty().addListener { _, _, _ -> toggleCardVisibility() }

        // collectLatest drops the handling of an older value when a newer one arrives, and the
        // JavaFx dispatcher keeps label updates on the FX thread; the handler logs any exceptions.
        collectors += CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
            ui.measurement.stateFlow.collectLatest { state ->
                // the cleared state (null) after a run is no state of either kind, which the handler skips
                @Suppress("UNCHECKED_CAST")
                (state as STATE?)?.let { onStateChange(it) }
            }
        }

        collectors += CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
            ui.measurement.loopMessageFlow.collectLatest { msg ->
                onLoopMessageChange(msg)
            }
        }

        collectors += CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
            ui.measurement.statusMessageFlow.collectLatest { msg ->
                onStatusMessageChange(msg)
            }
        }

        // refresh the texts whenever the locale changes
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        // This first call sets the texts before any locale change happens.
        updateLanguage()

    }

    override fun dispose() {
        collectors.forEach { it.cancel() }
    }

    private fun updateLanguage() {

        // While a measurement runs, its loop and status messages are left in place on a locale
        // change; otherwise they are cleared.
        if(!ui.measurement.isRunning) {
            ui.loopMessage.text = ""
            ui.statusMessage.text = ""
        }

        // A problems link styled "warn" uses the key with a ".restriction" suffix, so it reads
        // "measurement.messages.problems.restriction".
        val key = "measurement.messages.problems" + if(ui.problems.styleClass.contains("warn")) ".restriction" else ""
        ui.problems.text = resource.getSafeString(key)
        ui.details.text = resource.getSafeString("measurement.messages.details")
    }

    private fun onStateChange(state: STATE) {

        // States that are neither performance nor buffer bloat states return here and change
        // nothing.
        val setupPhase = when(state) {
            is PerformanceState -> PerformancePhase.SETUP
            is BufferBloatState -> BufferBloatPhase.SETUP
            else -> return
        }
        // The start of a new run hides both links and forgets the earlier performance details.
        if(state.currentPhase == setupPhase) {
            ui.details.isVisible = false
            ui.problems.isVisible = false
            performanceDetails = null
        }

        val donePhase = when(state) {
            is PerformanceState -> PerformancePhase.DONE
            is BufferBloatState -> BufferBloatPhase.DONE
            else -> return
        }
        // Any state other than a persisted done state stops here, so finalState keeps the last
        // finished run.
        if(state.currentPhase != donePhase || !state.persisted) { return }
        if(state is PerformanceState) {
            ui.details.isVisible = true
            performanceDetails = state.details
        }
        if(state is BufferBloatState) {
            ui.details.isVisible = true
            bufferBloatResult = state.dbBufferBloatResult
        }
        val task = when(state) {
            is PerformanceState -> state.networkInformation
            is BufferBloatState -> state.networkInformation
            else -> null
        }
        // The problems link is shown only when the interface reports at least one limit.
        task?.let { ni ->
            if(ni.interfaceInformation.limit.isNotEmpty()) {
                CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
                    // Building and sorting the entries runs on the Default dispatcher, and the
                    // styling below goes back on the FX thread.
                    val first = withContext(Dispatchers.Default) {
                        LimitationEntry.getEntries(ni)
                            .sortedWith(LimitationEntry.COMPARATOR)
                    }.firstOrNull()

                    // Removing all three classes first leaves exactly one level style after the
                    // when below.
                    ui.problems.styleClass.removeAll("secondary", "tertiary", "warn")
                    // "INFO" maps to secondary and "RESTRICTION" maps to warn; any other level, or
                    // an empty entry list, maps to tertiary. For example, a first entry with level
                    // "RESTRICTION" gets warn and the restriction text.
                    when (first?.level) {
                        "INFO" -> { ui.problems.styleClass.add("secondary") }
                        "RESTRICTION" -> { ui.problems.styleClass.add("warn") }
                        else -> { ui.problems.styleClass.add("tertiary") }
                    }
                    ui.problems.isVisible = true
                    val key = "measurement.messages.problems" + if(ui.problems.styleClass.contains("warn")) ".restriction" else ""
                    ui.problems.text = resource.getSafeString(key)
                }
            }
        }
        finalState = state
    }

    private fun onLoopMessageChange(msg: String?) {
        val label = ui.loopMessage
        // A null message clears the label.
        label.text = msg ?: ""
    }

    private fun onStatusMessageChange(msg: String?) {
        val label = ui.statusMessage
        label.text = msg ?: ""
    }

    private fun toggleCardVisibility() {
        // The card is hidden only when all four labels are hidden.
        ui.cardPane.card.isVisible = (
                    ui.loopMessage.isVisible
                        || ui.statusMessage.isVisible
                        || ui.problems.isVisible
                        || ui.details.isVisible
                )
    }

    // Builds the dialog content for the given type and picks its analytics handle. It returns the
    // dialog's show result, or false when no content was built.
    @Suppress("UNCHECKED_CAST")
    private fun showDialog(dialog: OverlayDialog, uiType: UIType): Boolean?  {

        var eventHandle: AnalyticsService.Handle? = null
        // The cast to UIComponent<Any?, Any?> lets one initAndBuild and build path serve
        // components with different input types.
        val ui = when(uiType) {
            UIType.PERFORMANCE_RESULT_DETAILS -> PerformanceResultDetails(true)
                .also { details ->
                    eventHandle = AnalyticsService.PAGE_RESULTS_PERFORMANCE_DETAILS
                    // The close handler marks the dialog result true, closes it and removes
                    // itself, so it runs once.
                    details.addHandler("close") {
                        dialog.result = true
                        dialog.close()
                        details.removeHandler("close")
                    }
                }
            UIType.BUFFER_BLOAT_RESULT_DETAILS -> BufferBloatResultDetails(true)
                .also { details ->
                    eventHandle = AnalyticsService.PAGE_RESULTS_BUFFERBLOAT_DETAILS
                    details.addHandler("close") {
                        dialog.result = true
                        dialog.close()
                        details.removeHandler("close")
                    }
                }
            UIType.LIMITATIONS_DIALOG -> LimitationsDialog {
                dispose()
                dialog.result = true
                dialog.close()
            }.also { eventHandle = AnalyticsService.PAGE_PERFORMANCE_LIMITATIONS }
            else -> null
        } as UIComponent<Any?, Any?>?

        ui?.let {
            // Each branch calls initAndBuild and then build; the value of build becomes the dialog
            // pane.
            val pane: Pane? = when(uiType) {
                UIType.PERFORMANCE_RESULT_DETAILS -> {
                    eventHandle?.addData {
                        // The analytics series and measurement ids come from the testSeriesId and
                        // testTestId entries of the details.
                        put("series", performanceDetails?.getLong("testSeriesId"))
                        put("measurement", performanceDetails?.getLong("testTestId"))
                    }
                    ui.initAndBuild(build = performanceDetails)
                    ui.build(performanceDetails)
                }
                UIType.BUFFER_BLOAT_RESULT_DETAILS -> {
                    eventHandle?.addData {
                        put("series", bufferBloatResult?.series)
                        put("measurement", bufferBloatResult?.measurement)
                    }
                    ui.initAndBuild(build = bufferBloatResult)
                    ui.build(bufferBloatResult)
                }
                else -> {
                    // The stored reachability string is matched by name against the enum entries;
                    // a missing or unknown name gives null.
                    val reachabilityStatus = if(performanceDetails != null) {
                        performanceDetails?.getString("reachabilityStatus")?.let { status ->
                            ReachabilityCheck.Status.entries.firstOrNull { it.name == status }
                        }
                    } else if(bufferBloatResult != null) {
                        bufferBloatResult?.details?.get("reachabilityStatus")?.toString()?.let { status ->
                            ReachabilityCheck.Status.entries.firstOrNull { it.name == status }
                        }
                    } else { null }

                    // Without a finished run, task is null, so the limitations content gets no
                    // network information.
                    val task = when(val s =finalState) {
                        is PerformanceState -> s.networkInformation
                        is BufferBloatState -> s.networkInformation
                        else -> null
                    }

                    val limit = task?.interfaceInformation?.limit
                    // Each limit contributes its code name, so two limits give "X,Y"; with no
                    // network information the value is null.
                    val values = limit?.joinToString(",") { it.code.name }
                    eventHandle?.addData("values", values)
                    ui.initAndBuild(reachabilityStatus, task)
                    ui.build(task)
                }
            }

            // Analytics are sent only when a pane was built. The dialog then uses the content's
            // preferred size, has no maximum bound and scrolls.
            pane?.let {
                eventHandle?.send()
                return dialog.show(FXSize(pref = -1.0, max = Double.MAX_VALUE), FXSize(pref = -1.0, max = Double.MAX_VALUE),
                    scrollable = true,
                    content = { pane }

                )
            }
        }

        // Reached when the type has no matching component or build returned no pane.
        return false
    }

}
