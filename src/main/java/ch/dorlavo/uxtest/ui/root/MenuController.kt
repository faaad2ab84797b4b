/*
 * Runs the side menu: each goto method either sets appData.currentUI to switch the in-app page or
 * opens a localized web page in the browser, and most then send an analytics event. init wires
 * everything else. Menu visibility changes the scroll bar policy and animates the menu collapsing
 * or expanding. The running state of the performance and buffer bloat services disables the
 * settings entries. UI changes move the "active" highlight between the section icons, and locale
 * changes re-apply all texts and tooltips. init must run before dispose, because dispose reads the
 * listener id that init stores.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.other.FeedbackDialog
import ch.dorlavo.uxtest.utils.gotoUrl

import javafx.animation.FadeTransition
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.ParallelTransition
import javafx.animation.SequentialTransition
import javafx.animation.Timeline
import javafx.beans.binding.Binding
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.css.PseudoClass
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Labeled
import javafx.scene.control.ScrollPane
import javafx.scene.control.TitledPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.util.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import java.util.UUID

/**
 * Controller bound to a Menu view; its collaborators are injected lazily through Koin, so they are
 * first resolved when a method touches them.
 */
class MenuController(
    ui: Menu
): UIController<Menu>(ui), KoinComponent {
    private val appSettings: AppSettings by inject()
    private val appData: AppData by inject()
    private val resource: Resource by inject()
    private val dialog: OverlayDialog by inject()
    private val performance: PerformanceService by inject()
    private val bufferBloat: BufferBloatService by inject()

    /**
     * Combined flag, bound in init to the OR of the two service flags below; its listener disables
     * the settings icon and entry while any measurement runs.
     */
    private val isRunning: BooleanProperty = SimpleBooleanProperty(this, "isRunning", false)
    /**
     * Written only from the service state-flow collectors started in init, which run on the JavaFX
     * dispatcher.
     */
    internal val isPerformanceRunning: BooleanProperty = SimpleBooleanProperty(this, "isPerformanceRunning", false)
    internal val isBufferBloatRunning: BooleanProperty = SimpleBooleanProperty(this, "isBufferBloatRunning", false)

    /**
     * Assigned in init from registerUIListener; calling dispose before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uiListenerId: UUID
    // remembers which sections were expanded before the menu got collapsed
    private val expandedMenuContent = mutableMapOf<String, Boolean>()
    companion object {
        // Set on at most one icon at a time by setAllInactive, so stylesheets can mark the current
        // section.
        private val ACTIVE = PseudoClass.getPseudoClass("active")
    }

    /**
     * In-app navigation assigns a UIType to appData.currentUI and then sends the page event;
     * gotoMessageHistory and gotoLicense send no event.
     */
    fun gotoMeasurement(): Unit = run {
        appData.currentUI = UIType.PERFORMANCE
        AnalyticsService.PAGE_PERFORMANCE.send()
    }
    fun gotoBufferBloat(): Unit = run {
        appData.currentUI = UIType.BUFFER_BLOAT
        AnalyticsService.PAGE_BUFFERBLOAT.send()
    }

    fun gotoPerformanceResultsOverview(): Unit = run {
        appData.currentUI = UIType.PERFORMANCE_RESULTS_OVERVIEW
        AnalyticsService.PAGE_RESULTS_PERFORMANCE_OVERVIEW.send()
    }

    fun gotoPerformanceResults(): Unit = run {
        appData.currentUI = UIType.PERFORMANCE_RESULTS
        AnalyticsService.PAGE_RESULTS_PERFORMANCE_LIST.send()
    }

    fun gotoBufferBloatResultsDetails() : Unit = run {
        appData.currentUI = UIType.BUFFER_BLOAT_RESULTS
        AnalyticsService.PAGE_RESULTS_BUFFERBLOAT_LIST.send()
    }

    /**
     * Host and user id come from settings, and the language from the locale, falling back to "en"
     * when no locale is set; for a French locale the query carries language=fr.
     */
    fun gotoAnalysis(): Unit = run {
        val url = "https://%s/speedtest/Controller?page=UserReport&language=%s&userid=%s"
            .format(appSettings.home, resource.locale?.language ?: "en", appSettings.userId)
        url.gotoUrl()
        AnalyticsService.WEB_UX_USER_RESULTS.send()
    }

    /**
     * Fixed address with no language variant.
     */
    fun gotoPublicStats(): Unit = run {
        "https://ux.speedvendor.example/benchmarking/home".gotoUrl()
        AnalyticsService.WEB_PUBLIC_STATISTICS.send()
    }

    fun gotoWifiEnvironment(): Unit = run {
        appData.currentUI = UIType.WIFI_ENVIRONMENT
        AnalyticsService.PAGE_WIFI_INFO.send()
    }

    fun gotoNetworkInformation(): Unit = run {
        appData.currentUI = UIType.NETWORK_INFO
        AnalyticsService.PAGE_NETWORK_INFO.send()
    }

    /**
     * A German locale gets the unprefixed page; every other locale, including none, gets the
     * English one.
     */
    fun gotoDescription(): Unit = run {
        val url = if(resource.locale?.language == "de") "https://www.speedvendor.example/performance/speedtest-und-crowdsourced-benchmarking"
        else "https://www.speedvendor.example/en/performance/speedtest-and-crowd-sourced-benchmarking"
        url.gotoUrl()
        AnalyticsService.WEB_UX_DESCRIPTION.send()
    }

    fun gotoHelp(): Unit = run {
        val url = if(resource.locale?.language == "de") "https://www.speedvendor.example/performance/performance-wiki/systemuebersicht"
        else "https://www.speedvendor.example/en/performance/performance-wiki/system-overview"
        url.gotoUrl()
        AnalyticsService.WEB_UX_WIKI.send()
    }

    fun gotoVersionHistory(): Unit = run {
        // Builds the path prefix: "de" gives an empty prefix, "fr" gives "fr/", and a null locale
        // gives "en/", which is then inserted before the speedtest path.
        val lang = if(resource.locale?.language == "de") "" else "${resource.locale?.language ?: "en"}/"
        val url = "https://www.speedvendor.example/%sspeedtest/speedtest-desktop-app-changelog".format(lang)
        url.gotoUrl()
        AnalyticsService.WEB_UX_VERSION_HISTORY.send()
    }

    fun gotoMessageHistory(): Unit = run {
        appData.currentUI = UIType.MESSAGE_HISTORY
    }

    fun gotoOpenSource(): Unit = run {
        appData.currentUI = UIType.OPEN_SOURCE
        AnalyticsService.PAGE_OPEN_SOURCE.send()
    }

    fun gotoAbout(): Unit = run {
        val url = if(resource.locale?.language == "de") "https://www.speedvendor.example/performance"
        else "https://www.speedvendor.example/en/performance"
        url.gotoUrl()
        AnalyticsService.WEB_ABOUT_DORLAVO_PERFORMANCE.send()
    }

    fun gotoAboutFinance(): Unit = run {
        val url = if(resource.locale?.language == "de") "https://www.speedvendor.example/performance/finanzierung-ux-test"
        else "https://www.speedvendor.example/en/performance/financing-ux-test"
        url.gotoUrl()
        AnalyticsService.WEB_ABOUT_FINANCING.send()
    }

    /**
     * Only four languages have their own page; any other language or a null locale falls back to
     * English.
     */
    fun gotoAboutPrivacy(): Unit = run {
        val url = when(resource.locale?.language) {
            "de" -> "https://www.speedvendor.example/performance/datenschutzrichtlinie"
            "en" -> "https://www.speedvendor.example/en/performance/data-protection-policy"
            "fr" -> "https://www.speedvendor.example/fr/performance/politique-de-confidentialite"
            "it" -> "https://www.speedvendor.example/it/performance/politica-sulla-riservatezza"
            else -> "https://www.speedvendor.example/en/performance/data-protection-policy"
        }
        url.gotoUrl()
        AnalyticsService.WEB_ABOUT_PRIVACY_POLICY.send()
    }

    fun gotoLicense(): Unit = run {
        appData.currentUI = UIType.APP_LICENSE
    }

    /**
     * The dialog's result is not used here; showFeedbackConfirmation reports it to analytics.
     */
    fun gotoFeedbackApp(): Unit = run {
        showFeedbackConfirmation()
    }

    /**
     * The user id is embedded as a query parameter.
     */
    fun gotoFeedbackProvider(): Unit = run {
        "https://ux.speedvendor.example/feedback/provider?userId=${appSettings.userId}".gotoUrl()
        AnalyticsService.WEB_FEEDBACK_ISP.send()
    }

    fun gotoSettings(): Unit = run {
        appData.currentUI = UIType.SETTINGS
        AnalyticsService.PAGE_SETTINGS.send()
    }

    /**
     * These getters hand out the same property objects, so callers observe and bind to the live
     * flags.
     */
    val isPerformanceRunningProperty: BooleanProperty get() = isPerformanceRunning
    val isBufferBloatRunningProperty: BooleanProperty get() = isBufferBloatRunning

    /**
     * Each read calls resource.getBinding again with the same key.
     */
    val measurementTitle: Binding<String> get() = resource.getBinding("menu.home")
    val resultsTitle: Binding<String> get() = resource.getBinding("menu.results.details")
    val connectionInfoTitle: Binding<String> get() = resource.getBinding("menu.connectionInfo")
    val appInfoTitle: Binding<String> get() = resource.getBinding("menu.appInfo")
    val aboutTitle: Binding<String> get() = resource.getBinding("menu.about")
    val feedbackTitle: Binding<String> get() = resource.getBinding("menu.feedback")

    fun init() {
        // Applies the current state once, since the listener below only fires on later changes.
        setupScrollbarVisibility(appData.isMenuVisible)
        appData.menuVisibleProperty.addListener { _,_,c ->
            setupScrollbarVisibility(c)
            menuVisibilityChange(c, isRoot = true)
        }
        // Initial run uses isRoot = true, so the width animation plays and the menu settles at the
        // width for the current visibility.
        menuVisibilityChange(appData.isMenuVisible, isRoot = true)

        // The listener is registered before the value is set, so setting the value to true already
        // disables the settings controls.
        isRunning.addListener { _,_,c ->
            ui.settingsIcon.isDisable = c
            ui.settings.isDisable = c
        }
        // Seeds the flag from the services' current state before the binding takes over; after
        // bind, direct writes to isRunning are no longer allowed.
        isRunning.value = performance.isRunning || bufferBloat.isRunning
        isRunning.bind(isPerformanceRunning.or(isBufferBloatRunning))

        // collectLatest cancels a pending block when a new state arrives; each emission re-reads
        // performance.isRunning instead of using the emitted value.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            performance.stateFlow.collectLatest { isPerformanceRunning.value = performance.isRunning }
        }

        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            bufferBloat.stateFlow.collectLatest { isBufferBloatRunning.value = bufferBloat.isRunning }
        }

        // The id is kept so dispose can unregister exactly this listener.
        uiListenerId = appData.registerUIListener(::handleUIChange)
        // The listener ignores the old and new locale and rebuilds every text; the direct call
        // fills them in for the current locale.
        resource.localeProperty().addListener { _,_,_ -> updateLanguage() }
        updateLanguage()
    }

    override fun dispose() {
        appData.unregisterUIListener(uiListenerId)
    }

    /**
     * The vertical scroll bar may appear only while the menu is expanded; when collapsed it is
     * never shown.
     */
    private fun setupScrollbarVisibility(c: Boolean): Unit = ui.scroll.run {
        vbarPolicy = if(c) ScrollPane.ScrollBarPolicy.AS_NEEDED else ScrollPane.ScrollBarPolicy.NEVER
    }

    /**
     * Recursive walk over the given pane, or the scroll pane's parent by default. Nested calls
     * only add fades to the shared transition, and only the root call plays it. A scroll pane
     * whose content is a VBox is descended into with the same transition and duration. In an HBox,
     * only the second child is faded.
     */
    private fun menuVisibilityChange(
        c: Boolean,
        pane: Pane? = null,
        isRoot: Boolean = false,
        transition: ParallelTransition = ParallelTransition(),
        duration: Duration = Duration.millis(250.0)
    ): Unit = (pane ?: ui.scroll.parent as Pane).run {
        // Each fade takes half the duration, 125 ms for the default 250 ms. Showing makes the node
        // visible and managed before the fade so it is laid out while fading in. Hiding clears
        // visibility only when the fade ends and leaves isManaged untouched.
        fun buildFade(n: Node, c: Boolean): FadeTransition = FadeTransition(duration.multiply(0.5), n).apply {
            if(c) {
                n.isVisible = true
                n.isManaged = true
            } else onFinished = EventHandler { n.isVisible = c }
            fromValue = if(c) 0.0 else 1.0
            toValue = if(c) 1.0 else 0.0
        }

        // Animates maxWidth to the target over the full duration; onFinished sets the exact target
        // value once the timeline ends.
        fun buildWidthTimeline(duration: Duration, pane: Pane, targetWidth: Double): Timeline = Timeline().apply {
            cycleCount = 1
            isAutoReverse = false
            val value = KeyValue(pane.maxWidthProperty(), targetWidth)
            onFinished = EventHandler { pane.maxWidth = targetWidth }
            keyFrames.add(KeyFrame(duration, value))
        }

        children.forEach { n ->
            when(n) {
                is PrettyScrollPane -> if(n.content is VBox) {
                    menuVisibilityChange(c, n.content as? Pane, transition = transition, duration = duration)
                }
                is HBox -> n.children.run {
                    // Requires at least two children, for example [icon, TitledPane], where index
                    // 1 is the section that fades; an HBox holding only an icon is left alone.
                    if(size > 1) get(1).let {
                        if(it is TitledPane) {
                            if(!c) {
                                // Collapsing records each section's expansion under its id and
                                // closes it. Expanding restores the recorded state, and a section
                                // never recorded stays closed.
                                expandedMenuContent[it.id] = it.isExpanded
                                it.isExpanded = false
                            } else it.isExpanded = expandedMenuContent[it.id] ?: false
                        }
                        transition.children.add(buildFade(it, c))
                    }
                }
                else -> {}
            }
        }
        // Plays only at the root and only if some fade was collected; with no fades, the width
        // stays as it is.
        if(isRoot && transition.children.isNotEmpty()) {
            val menuPane = ui.scroll.parent as Pane
            SequentialTransition().apply {
                // Order matters. Expanding first widens the menu over 250 ms and then fades the
                // sections in over 125 ms. Collapsing fades them out first and then shrinks the
                // menu to 50 over 250 ms, so labels never show in a narrow menu.
                if(c) children.add(buildWidthTimeline(duration, menuPane, targetWidth = Menu.expandedWidth))
                children.add(transition)
                if(!c) children.add(buildWidthTimeline(duration, menuPane, targetWidth = 50.0))
            }.playFromStart()
        }
    }

    /**
     * Maps the page type to the icon of its menu section. The limitation dialog and the two
     * result-detail types keep the current highlight, and EMPTY or null clear all highlights.
     */
    private fun handleUIChange(uiType: UIType?) {
        when(uiType) {
            UIType.EMPTY -> setAllInactive(null)
            UIType.PERFORMANCE, UIType.BUFFER_BLOAT -> setAllInactive(ui.measurementsIcon)
            UIType.PERFORMANCE_RESULTS, UIType.PERFORMANCE_RESULTS_OVERVIEW, UIType.BUFFER_BLOAT_RESULTS ->
                setAllInactive(ui.resultsIcon)
            UIType.NETWORK_INFO, UIType.WIFI_ENVIRONMENT ->
                setAllInactive(ui.connectionInfoIcon)
            UIType.OPEN_SOURCE, UIType.MESSAGE_HISTORY, UIType.VERSION_HISTORY ->
                setAllInactive(ui.appInfoIcon)
            UIType.APP_LICENSE -> setAllInactive(ui.aboutIcon)
            UIType.SETTINGS -> setAllInactive(ui.settingsIcon)
            UIType.LIMITATIONS_DIALOG, UIType.PERFORMANCE_RESULT_DETAILS, UIType.BUFFER_BLOAT_RESULT_DETAILS -> Unit
            null -> setAllInactive(null)
        }
    }

    /**
     * Updates all seven icons so only the given one keeps the pseudo class; passing null clears
     * every icon. No UIType in handleUIChange selects the feedback icon.
     */
    private fun setAllInactive(active: Labeled?) = ui.run {
        setInactive(measurementsIcon, active)
        setInactive(resultsIcon, active)
        setInactive(connectionInfoIcon, active)
        setInactive(appInfoIcon, active)
        setInactive(aboutIcon, active)
        setInactive(feedbackIcon, active)
        setInactive(settingsIcon, active)
    }

    private fun setInactive(target: Labeled, active: Labeled?) {
        // The pseudo class is on only when target equals active, so a null active turns it off.
        target.pseudoClassStateChanged(ACTIVE, active == target)
    }

    private fun updateLanguage(): Unit = ui.run {
        measurementsIcon.updateTooltip(resource, "menu.home.tooltip")
        // Tooltip key and text key are kept in pairs per entry; adding a menu entry needs a line
        // here so it also follows locale changes.
        measurements.updateText(resource, "menu.home", "menu.home.tooltip")
        measurementsPerformance.updateText(resource, "menu.measurement.performance", "menu.measurement.performance.tooltip")
        measurementsBufferBloat.updateText(resource, "menu.measurement.bufferBloat", "menu.measurement.bufferBloat.tooltip")

        resultsIcon.updateTooltip(resource, "menu.results.details.tooltip")
        results.updateText(resource, "menu.basic.accordion.details", "menu.results.details.tooltip")
        resultsPerformanceLabel.updateText(resource, "menu.results.performance")
        resultsPerformanceOverview.updateText(resource, "menu.results.overview", "menu.results.overview.tooltip")
        resultsPerformanceDetails.updateText(resource, "menu.results.details", "menu.basic.hyperlink.localResults.tooltip")
        resultsBufferBloatLabel.updateText(resource, "menu.results.bufferBloat")
        resultsBufferBloatDetails.updateText(resource, "menu.results.bufferBloat.details", "menu.results.bufferBloat.details.tooltip")
        resultsOnlineDataLabel.updateText(resource, "menu.results.online")
        resultsOnlineDataPublicStats.updateText(resource, "menu.appInfo.publicStats", "menu.basic.hyperlink.stats.tooltip")
        resultsOnlineDataAnalysis.updateText(resource, "menu.appInfo.analysis", "menu.basic.hyperlink.results.tooltip")

        connectionInfoIcon.updateTooltip(resource, "menu.connectionInfo.tooltip")
        connectionInfo.updateText(resource, "menu.connectionInfo", "menu.connectionInfo.tooltip")
        connectionInfoWifi.updateText(resource, "menu.connectionInfo.wifi", "menu.basic.hyperlink.wlaninfo.tooltip")
        connectionInfoNetwork.updateText(resource, "menu.connectionInfo.network", "menu.basic.hyperlink.netinfo.tooltip")

        appInfoIcon.updateTooltip(resource, "menu.appInfo.tooltip")
        appInfo.updateText(resource, "menu.appInfo", "menu.appInfo.tooltip")
        appInfoDescription.updateText(resource, "menu.appInfo.description", "menu.basic.hyperlink.speedtest.tooltip")
        appInfoHelp.updateText(resource, "menu.appInfo.help", "menu.basic.hyperlink.qa.tooltip")
        appInfoVersion.updateText(resource, "menu.appInfo.version", "menu.basic.hyperlink.changelog.tooltip")
        appInfoNews.updateText(resource, "menu.appInfo.news", "menu.appInfo.news.tooltip")
        appInfoOpenSource.updateText(resource, "menu.appInfo.openSource", "menu.basic.hyperlink.license.tooltip")

        aboutIcon.updateTooltip(resource, "menu.about.tooltip")
        about.updateText(resource, "menu.about", "menu.about.tooltip")
        aboutDorlavo.updateText(resource, "menu.about.dorlavo", "menu.basic.hyperlink.about.tooltip")
        aboutFinance.updateText(resource, "menu.about.finance", "menu.about.finance.tooltip")
        aboutPrivacyPolicy.updateText(resource, "menu.about.privacyPolicy", "menu.basic.hyperlink.about.dataProtection.tooltip")
        aboutUserAgreement.updateText(resource, "menu.about.userAgreement", "menu.about.userAgreement.tooltip")

        feedbackIcon.updateTooltip(resource, "menu.feedback.tooltip")
        feedback.updateText(resource, "menu.feedback", "menu.feedback.tooltip")
        feedbackApp.updateText(resource, "menu.feedback.app", "menu.basic.hyperlink.troubleDorlavo.tooltip")
        feedbackMeasurements.updateText(resource, "menu.feedback.measurements", "menu.basic.hyperlink.troubleIsp.tooltip")

        settingsIcon.updateTooltip(resource, "menu.basic.hyperlink.settings.tooltip")
        settings.updateText(resource, "menu.basic.hyperlink.settings", "menu.basic.hyperlink.settings.tooltip")
    }

    /**
     * Opens a modal of fixed size, 400 by 250. The ?.also step sends the analytics event only when
     * show returns a non-null result, with that result under "value".
     */
    private fun showFeedbackConfirmation(): Boolean? = dialog.show<Boolean>(
        width = FXSize(min = 400, max = 400),
        height = FXSize(min = 250, max = 250)
    ) {
        // The callback disposes the dialog content first, then stores its result on the overlay
        // and closes it, which ends the show call.
        FeedbackDialog {
            dispose()
            this@show.result = it
            this@show.close()
        }.initAndBuild()
    }?.also { b ->
        AnalyticsService.DIALOG_FEEDBACK_APP.addData("value", b).send()
    }
}
