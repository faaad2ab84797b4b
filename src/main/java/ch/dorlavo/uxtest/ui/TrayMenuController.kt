/*
 * Drives a tray popup menu that slides between pages, launches measurements and result views, and
 * opens or brings forward the main window. init must run first: it builds the root page, mirrors
 * the performance and bufferbloat service state flows into two boolean properties, and hooks the
 * locale property. Changes of those running flags call goTo or back, so a starting measurement
 * moves the menu to its page and a finished one returns from it. Every trigger ends in
 * showMainWindow, which also closes the tray card. dispose removes the listeners, cancels the two
 * state-collecting jobs and disposes the current page.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.pages.results.BufferBloatResultDetails
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultDetails
import ch.dorlavo.uxtest.utils.gotoUrl
import java.util.Locale
import javafx.animation.ParallelTransition
import javafx.animation.TranslateTransition
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.layout.Pane
import javafx.util.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

internal class TrayMenuController(ui: TrayMenu) : UIController<TrayMenu>(ui),
    KoinComponent {
    private val logger: Logger by lazy { createLogger() }

    private val resource: Resource by inject()
    private val performance: PerformanceService by inject()
    private val bufferBloat: BufferBloatService by inject()
    private val dialog: OverlayDialog by inject()

    /**
     * Set only by init and by the state-flow collectors; a change runs
     * handlePerformanceRunningChange through its listener, which is how the menu follows a running
     * measurement.
     */
    internal val isPerformanceRunning: BooleanProperty =
        SimpleBooleanProperty(this, "isPerformanceRunning", false)
    internal val isBufferBloatRunning: BooleanProperty =
        SimpleBooleanProperty(this, "isBufferBloatRunning", false)

    /**
     * Assigned in init and replaced by toggle; back, goTo and dispose read it, so calling them
     * before init throws because it is lateinit.
     */
    private lateinit var currentPage: ATrayMenuPage
    private lateinit var currentPageNode: Node

    private lateinit var performanceRunningChange: ChangeListener<Boolean>
    private lateinit var bufferbloatRunningChange: ChangeListener<Boolean>

    private lateinit var jobPerformanceStates: Job
    private lateinit var jobBufferbloatStates: Job

    private lateinit var languageChange: ChangeListener<Locale>

    /**
     * Shows a hidden window, restores an iconified one, then raises and focuses it in both cases
     * before closing the tray card.
     */
    fun showMainWindow() {
        ui.primaryStage.let { window ->
            if (!window.isShowing) {
                window.show()
            } else if (window.isIconified) {
                window.isIconified = false
            }
            window.toFront()
            window.requestFocus()

            // Launched on the JavaFX dispatcher, so the show/hide/show sequence runs only after
            // this call and close() have returned.
            CoroutineScope(Dispatchers.JavaFx).launch {
                with(window) {
                    this.show()
                    this.hide()
                    this.show()
                }
            }
        }
        close()
    }

    fun close() {
        // Closes only the tray card; the primary stage stays open.
        ui.cardPane.card.fireWindowCloseEvent()
    }

    fun closeApp() {
        // The card is closed before the close event is fired on the primary stage.
        close()
        ui.primaryStage.fireWindowCloseEvent()
    }

    fun back() {
        // Does nothing when the current page has no previous page, for example on the root page.
        currentPage.previous?.let { page ->
            goTo(page, false)
        }
    }

    /**
     * forward is false only when called from back, which makes toggle slide pages the other way.
     */
    fun goTo(target: TrayMenuPage, forward: Boolean = true) {
        when (target) {
            // Only the measurement pages receive a state flow and the page being left as oldPage;
            // every other page is built from the five-argument form.
            TrayMenuPage.PERFORMANCE -> toggle(
                TrayMenuPage.getUI(
                    ui = ui,
                    page = target,
                    back = ::back,
                    trigger = ::trigger,
                    goTo = ::goTo,
                    stateFlow = performance.stateFlow,
                    oldPage = currentPage.page
                ),
                forward = forward
            )
            TrayMenuPage.BUFFERBLOAT -> toggle(
                TrayMenuPage.getUI(
                    ui = ui,
                    page = target,
                    back = ::back,
                    trigger = ::trigger,
                    goTo = ::goTo,
                    stateFlow = bufferBloat.stateFlow,
                    oldPage = currentPage.page
                ),
                forward = forward
            )
            else -> toggle(
                TrayMenuPage.getUI(ui, target, ::back, ::trigger, ::goTo),
                forward = forward
            )
        }
    }


    /**
     * Each branch records the main-window view in AppData and sends an analytics event, or starts
     * async work; showMainWindow then always runs.
     */
    fun trigger(trigger: TrayMenuTrigger) {
        val appData = get<AppData>()
        when (trigger) {
            TrayMenuTrigger.PERFORMANCE_PAGE -> {
                appData.currentUI = UIType.PERFORMANCE
                AnalyticsService.PAGE_PERFORMANCE.send()
            }
            TrayMenuTrigger.BUFFERBLOAT_PAGE -> {
                appData.currentUI = UIType.BUFFER_BLOAT
                AnalyticsService.PAGE_BUFFERBLOAT.send()
            }
            TrayMenuTrigger.START_PERFORMANCE_SINGLE -> {
                appData.currentUI = UIType.PERFORMANCE
                AnalyticsService.PAGE_PERFORMANCE.send()
                // Runs asynchronously, so showMainWindow below runs without waiting for the
                // measurement to start.
                executeSuspending {
                    performance.executeMeasurement(false)
                }
            }
            TrayMenuTrigger.START_PERFORMANCE_MULTI -> {
                appData.currentUI = UIType.PERFORMANCE
                AnalyticsService.PAGE_PERFORMANCE.send()
                executeSuspending {
                    performance.executeMeasurement(true)
                }
            }
            TrayMenuTrigger.START_BUFFERBLOAT_SINGLE -> {
                appData.currentUI = UIType.BUFFER_BLOAT
                AnalyticsService.PAGE_BUFFERBLOAT.send()
                executeSuspending {
                    bufferBloat.executeMeasurement(false)
                }
            }
            TrayMenuTrigger.PERFORMANCE_RESULTS -> {
                appData.currentUI = UIType.PERFORMANCE_RESULTS
                AnalyticsService.PAGE_RESULTS_PERFORMANCE_LIST.send()
            }
            // No currentUI is set here; the dialog opens after showMainWindow has already run, and
            // only if the database holds a last result.
            TrayMenuTrigger.LAST_PERFORMANCE_RESULT -> executeSuspending {
                get<PerformanceDBService>().getLastResult()?.let { details ->
                    AnalyticsService.PAGE_RESULTS_PERFORMANCE_DETAILS.addData {
                        put("series", details.getLong("testSeriesId"))
                        put("measurement", details.getLong("testTestId"))
                    }.send()
                    // The dialog's Boolean? result is ignored here.
                    showDialog(
                        dialog = dialog,
                        UIType.PERFORMANCE_RESULT_DETAILS,
                        performanceDetails = details
                    )
                }
            }
            TrayMenuTrigger.BUFFERBLOAT_RESULTS -> {
                appData.currentUI = UIType.BUFFER_BLOAT_RESULTS
                AnalyticsService.PAGE_RESULTS_BUFFERBLOAT_LIST.send()
            }
            TrayMenuTrigger.LAST_BUFFERBLOAT_RESULT -> {
                executeSuspending {
                    // When no result is stored, the let block is skipped, so no analytics event is
                    // sent and no dialog appears.
                    get<BufferBloatDBService>().getLastResult()?.let { result ->
                        AnalyticsService.PAGE_RESULTS_BUFFERBLOAT_DETAILS.addData {
                            put("series", result.series)
                            put("measurement", result.measurement)
                        }.send()
                        showDialog(
                            dialog = dialog,
                            UIType.BUFFER_BLOAT_RESULT_DETAILS,
                            bufferBloatResult = result
                        )
                    }
                }
            }
            TrayMenuTrigger.ONLINE_DATA_ANALYSIS -> {
                // The language slot falls back to "en" when the resource has no locale; a German
                // locale gives "de".
                get<AppSettings>().also { appSettings ->
                    val url = """https://%s/speedtest/Controller?page=UserReport&language=%s&userid=%s""".format(
                        appSettings.home,
                        resource.locale?.language ?: "en",
                        appSettings.userId
                    )
                    url.gotoUrl()
                }
                AnalyticsService.WEB_UX_USER_RESULTS.send()
            }
            TrayMenuTrigger.ONLINE_DATA_PUBLIC_STATS -> {
                "https://ux.speedtest.example/benchmarking/home".gotoUrl()
                AnalyticsService.WEB_PUBLIC_STATISTICS.send()
            }
            TrayMenuTrigger.SETTINGS -> {
                appData.currentUI = UIType.SETTINGS
                AnalyticsService.PAGE_SETTINGS.send()
            }
        }
        showMainWindow()
    }

    /**
     * Must be called once before any navigation, because goTo, back, toggle and dispose use the
     * lateinit fields assigned here.
     */
    fun init() {
        TrayMenuPage.getUI(ui, TrayMenuPage.ROOT, ::back, ::trigger, ::goTo).also {
            currentPageNode = it.build()
            ui.contentStack.children.add(currentPageNode)
            currentPage = it
        }
        performanceRunningChange = ChangeListener { _, _, newValue ->
            this.handlePerformanceRunningChange(newValue)
        }
        isPerformanceRunning.addListener(performanceRunningChange)
        bufferbloatRunningChange = ChangeListener { _, _, newValue ->
            this.handleBufferBloatRunningChange(newValue)
        }
        isBufferBloatRunning.addListener(bufferbloatRunningChange)
        // The listeners are attached before these values are set, so a measurement already running
        // at startup flips its flag from false to true and moves the menu to that page at once.
        isPerformanceRunning.value = performance.state?.isRunning ?: false
        isBufferBloatRunning.value = bufferBloat.state?.isRunning ?: false

        // perf
        jobPerformanceStates = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            performance.stateFlow.collectLatest { state ->
                isPerformanceRunning.value = state?.isRunning ?: false
            }
        }
        // bufferbloat
        jobBufferbloatStates = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            bufferBloat.stateFlow.collectLatest { state ->
                isBufferBloatRunning.value = state?.isRunning ?: false
            }
        }
        // Locale changes only refresh the two fixed labels; page contents are not rebuilt here.
        languageChange = ChangeListener { _, _, _ ->
            updateLanguage()
        }
        resource.localeProperty().addListener(languageChange)
        // Called once directly so the labels are filled before any locale change.
        updateLanguage()
    }

    /**
     * Assumes init has run, since every lateinit field is read here.
     */
    override fun dispose() {
        isPerformanceRunning.removeListener(performanceRunningChange)
        isBufferBloatRunning.removeListener(bufferbloatRunningChange)

        // The isActive check skips jobs that have already completed or been cancelled.
        if (jobPerformanceStates.isActive) {
            jobPerformanceStates.cancel()
        }
        if (jobBufferbloatStates.isActive) {
            jobBufferbloatStates.cancel()
        }

        currentPage.dispose()
        resource.localeProperty().removeListener(languageChange)
    }

    private fun updateLanguage() {
        ui.title.text = "menu.basic.hyperlink.speedtest.dorlavo".translate(resource)
        ui.close.text = "trayMenu.closeApp".translate(resource)
    }


    /**
     * Each call launches in a fresh JavaFX scope with the controller's logger passed to
     * exceptionHandler; dispose does not cancel these jobs.
     */
    private fun executeSuspending(op: suspend () -> Unit) {
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            op.invoke()
        }
    }

    /**
     * Disposes the outgoing page before building the new one, then keeps the old node in the stack
     * until the slide animation ends.
     */
    private fun toggle(page: ATrayMenuPage, forward: Boolean = true) {
        currentPage.dispose()
        val oldPageNode = currentPageNode
        currentPage = page
        currentPageNode = currentPage.build()

        // A Pane gets its max width bound to the stack width, so it keeps following later resizes
        // of the menu.
        if (currentPageNode !is Pane) {
            currentPageNode.maxWidth(ui.contentStack.width)
        } else {
            ((currentPageNode as? Pane)?.maxWidthProperty())?.bind(ui.contentStack.widthProperty())
        }
        // For 250 ms both nodes sit in the stack and slide at the same time.
        ui.contentStack.children.add(currentPageNode)
        // The menu window grows to a taller page, so no entry of it is clipped.
        ui.contentStack.scene?.window?.sizeToScene()
        // The old page's width sets the slide distance. With width 300 forward, the old page moves
        // 0 to -300 while the new one moves 300 to 0; backward reverses both signs.
        val out = TranslateTransition(Duration.millis(250.0), oldPageNode).also {
            it.fromX = 0.0
            it.toX = if (forward) -(oldPageNode as Pane).width else (oldPageNode as Pane).width
            it.cycleCount = 1
            it.isAutoReverse = false
        }
        val `in` =
            TranslateTransition(Duration.millis(250.0), currentPageNode).also {
                it.fromX = if (forward) (oldPageNode as Pane).width else -(oldPageNode as Pane).width
                it.toX = 0.0
                it.cycleCount = 1
                it.isAutoReverse = false
            }
        // The old node is removed only when both transitions have finished.
        ParallelTransition(out, `in`).also {
            it.onFinished = EventHandler {
                ui.contentStack.children.remove(oldPageNode)
            }
        }.playFromStart()
    }

    /**
     * Returns false when the data needed for the requested type is missing or the type has no
     * detail view; otherwise it returns whatever dialog.show returns.
     */
    private fun showDialog(
        dialog: OverlayDialog,
        ui: UIType,
        performanceDetails: PerformanceDetails? = null,
        bufferBloatResult: BufferBloatResult? = null,
    ): Boolean? {
        if (UIType.PERFORMANCE_RESULT_DETAILS == ui && performanceDetails == null) {
            return false
        }
        if (UIType.BUFFER_BLOAT_RESULT_DETAILS == ui && bufferBloatResult == null) {
            return false
        }
        when (ui) {
            // The close handler sets a true dialog result, closes the dialog and removes itself,
            // so it acts once.
            UIType.PERFORMANCE_RESULT_DETAILS -> PerformanceResultDetails(isDialog = true).also { controller ->
                controller.addHandler("close") {
                    dialog.result = true
                    dialog.close()
                    controller.removeHandler("close")
                }
            }
            UIType.BUFFER_BLOAT_RESULT_DETAILS -> BufferBloatResultDetails(isDialog = true).also { controller ->
                controller.addHandler("close") {
                    dialog.result = true
                    dialog.close()
                    controller.removeHandler("close")
                }
            }
            else -> null
        }?.let { controller ->
            when (ui) {
                // The controller is initialised with the details, then build is called again with
                // them; the value build returns becomes the dialog content in the next step.
                UIType.PERFORMANCE_RESULT_DETAILS -> {
                    controller.initAndBuild(build = performanceDetails)
                    controller.build(performanceDetails)
                }
                UIType.BUFFER_BLOAT_RESULT_DETAILS -> {
                    controller.initAndBuild(build = bufferBloatResult)
                    controller.build(bufferBloatResult)
                }
                else -> return false
            }
        }?.let {
            // Both sizes use min -1.0 and max Double.MAX_VALUE, and the dialog is scrollable, so
            // the lambda handing over the built content leaves its size unbounded.
            return dialog.show(
                width = FXSize(min = -1.0, max = Double.MAX_VALUE),
                height = FXSize(min = -1.0, max = Double.MAX_VALUE),

                scrollable = true
            ) { it }
        }
        // Reached when the controller or its build result is null.
        return false
    }

    /**
     * A true value always opens the performance page; false goes back only when that page is
     * showing, so other pages are left alone.
     */
    private fun handlePerformanceRunningChange(running: Boolean? = false) {
        if (running == false && currentPage.page == TrayMenuPage.PERFORMANCE) {
            back()
        }
        if (running == true) {
            goTo(TrayMenuPage.PERFORMANCE)
        }
    }

    /**
     * Same rules as the performance handler, applied to the bufferbloat page.
     */
    private fun handleBufferBloatRunningChange(running: Boolean? = false) {
        if (running == false && currentPage.page == TrayMenuPage.BUFFERBLOAT) {
            back()
        }
        if (running == true) {
            goTo(TrayMenuPage.BUFFERBLOAT)
        }
    }
}
