/*
 * Hosts the main window's controller: it swaps page content when the current UI type changes, runs
 * in-window and on-screen notifications and sticky messages, and manages the animated fluid
 * background. init must run once before anything else. It stores the overlay in AppData, registers
 * listeners and callbacks with the injected helpers, and sets the first page. It then starts
 * coroutines on the JavaFX dispatcher that recover a missing first page, check recurring migration
 * issues and collect performance and buffer-bloat state. dispose undoes each registration, so
 * every listener or callback added in init needs a matching removal there.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.MenuProvider
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.ScreenPosition
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.components.FluidBackground
import ch.dorlavo.library.desktop.core.ui.defaultSimpleCSSBackgroundRadius
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.keys.addKeyCombinationHandler
import ch.dorlavo.library.desktop.core.ui.keys.removeKeyCombinationHandler
import ch.dorlavo.library.desktop.core.ui.notificationPosition
import ch.dorlavo.library.desktop.core.util.Constants
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.ExecutorHelper
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.CountlyService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.ui.NotificationCallback
import ch.dorlavo.uxtest.ui.NotificationHelper
import ch.dorlavo.uxtest.ui.StickyMessageCallback
import ch.dorlavo.uxtest.ui.StickyMessageHelper
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.other.FeedbackDialog
import ch.dorlavo.uxtest.ui.root.info.RatingsMessage
import ch.dorlavo.uxtest.utils.CSS

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

import javafx.animation.FadeTransition
import javafx.animation.ParallelTransition
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.layout.Background
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.stage.Modality
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.util.Subscription

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import ly.count.sdk.java.internal.FeedbackWidgetType

import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

/**
 * Gets its services from Koin through `by inject()`, so each dependency is resolved on first
 * access rather than at construction.
 */
class RootController(ui: Root) : UIController<Root>(ui), KoinComponent {

    /**
     * Lazy so the logger is only created when something is first logged.
     */
    internal val logger by lazy { createLogger() }
    internal val appData: AppData by inject()
    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    private val settings: SettingsService by inject()
    private val analytics: AnalyticsService by inject()
    private val countly: CountlyService by inject()
    private val dialog: OverlayDialog by inject()
    private val performance: PerformanceService by inject()
    private val bufferBloat: BufferBloatService by inject()

    // Handler
    private val notifications: NotificationHelper by inject()
    /**
     * The named qualifier resolves a second NotificationHelper whose notifications are shown in
     * separate windows on the screen instead of inside the main window.
     */
    private val extNotifications: NotificationHelper by inject(named("NotificationHelper.external"))
    private val stickyMessages: StickyMessageHelper by inject()

    /**
     * Maps each UIType to a function that returns the page component; the page switch, menu
     * updates and disposal all get components through this mapping.
     */
    private val uiMapping = UIType.getUITypeMapping()
    /**
     * Kept so dispose can unregister the listener added in init.
     */
    private var uiListenerId: UUID? = null

    /**
     * The page type last shown; currentUITypeChange compares against it to ignore repeated
     * requests and restores it when a page refuses to be left.
     */
    private var lastUIType: UIType? = null

    /**
     * The component last shown; dispose and the next page switch dispose it when it is Disposable.
     */
    private var lastUI: UIComponent<*, *>? = null
    private var notificationCallback: NotificationCallback? = null
    /**
     * In-window notifications in display order; its list listener adds and removes the panes in
     * the content area and restacks them.
     */
    private val activeNotifications: ObservableList<Pane> = FXCollections.observableArrayList()

    private var extNotificationCallback: NotificationCallback? = null
    /**
     * Panes currently shown in their own transparent stages; at most one stays open because a new
     * one hides the others first.
     */
    private val extActiveNotifications: ObservableList<Pane> = FXCollections.observableArrayList()

    private var stickyMessageCallback: StickyMessageCallback? = null
    private val activeStickyMessages: ObservableList<Pane> = FXCollections.observableArrayList()

    private var appSettingsListener: UUID? = null

    /**
     * Kept in a field so the same listener instance can be removed in dispose.
     */
    private val analyticsInitializedListener = ChangeListener<Boolean> { _, _, newValue ->
        newValue?.let { onAnalyticsInitializedChanged(newValue) }
    }

    /**
     * True while either measurement runs; it is bound in init to the two flags below, and its
     * listener switches the fluid background mode.
     */
    private val isRunning = SimpleBooleanProperty(this, "isRunning", false)
    internal val isPerformanceRunning = SimpleBooleanProperty(this, "isPerformanceRunning", false)
    internal val isBufferBloatRunning = SimpleBooleanProperty(this, "isBufferBloatRunning", false)

    private val keyCombinationShowEmptyPage = ShowEmptyPageKeyCombinationHandler(this)

    /**
     * Read from resources in init and flipped by the key combination handler; showFluidBackground
     * applies its value.
     */
    internal var fluidBackgroundEnabled = false
    private val keyCombinationToggleFluidBackground = ToggleFluidBackgroundKeyCombinationHandler(this)

    /**
     * When false and the fluid background is on, the background is frozen to STATIC while a
     * measurement runs.
     */
    internal var fluidBackgroundDuringMeasurement = false
    private val keyCombinationToggleFluidBackgroundDuringMeasurement =
        ToggleFluidBackgroundDuringMeasurementKeyCombinationHandler(this)

    /**
     * Initialize this controller
     */
    fun init() {

        // Init App Data with overlay
        appData.apply {
            // Set first, because the scene subscription further down reads appData.overlay to
            // register the key combinations.
            overlay = this@RootController.ui.stack
        }

        // Init language support
        resource.localeProperty().run {
            // Rebuilds the header menu on each locale change; the direct call below covers the
            // locale already set.
            addListener { _, _, _ ->
                updateLanguage()
            }
        }
        updateLanguage()

        // The listener must be registered before currentUI is set below, or the first page would
        // never be built.
        appData.registerUIListener(onCurrentUIChange = { currentUITypeChange(it, false) }).run {
            this@RootController.uiListenerId = this
        }
        // Assigning currentUI fires the listener above, which calls currentUITypeChange and builds
        // the performance page.
        appData.currentUI = UIType.PERFORMANCE
        AnalyticsService.PAGE_PERFORMANCE.send()

        // A watchdog on the JavaFX thread: if after 2.5 s the content area is still empty, the
        // performance page is built and added directly. After another 2.5 s the recurring-issue
        // check runs.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            delay(2.seconds + 500.milliseconds)
            if (ui.content.children.isEmpty()) {
                logger.error("Recover from unexpected UI initialization problem.")
                lastUIType = UIType.PERFORMANCE
                uiMapping.get(UIType.PERFORMANCE)?.invoke()?.let {
                    // A component that has not been initialised needs initAndBuild; an initialised
                    // one only needs build.
                    val newContent = if (!it.isInitiated) it.initAndBuild() else it.build()
                    newContent?.let { ui.content.children.add(newContent) }
                }

            }
            delay(2.seconds + 500.milliseconds)
            checkRecurringIssues()
        }

        // All fades from one change batch go into a single ParallelTransition, so removals and
        // additions animate together.
        activeNotifications.addListener(
            ListChangeListener<Pane> { change ->
                val pt = ParallelTransition()
                while (change.next()) {
                    // Removed panes are no longer in the list but are still in the content area;
                    // they fade out over 250 ms and are only detached from the content when the
                    // fade finishes.
                    change.removed.forEach { pane ->
                        pane.opacity = 1.0
                        FadeTransition(javafx.util.Duration(250.0), pane).apply {
                            fromValue = 1.0
                            toValue = 0.0
                            setOnFinished { ui.content.children.remove(pane) }
                            pt.children.add(this)
                        }
                    }
                    // New panes are pinned to the top right with a 5 px top and 10 px right margin
                    // and start invisible before fading in.
                    change.addedSubList.forEach { pane ->
                        StackPane.setAlignment(pane, Pos.TOP_RIGHT)
                        StackPane.setMargin(pane, Insets(5.0, 10.0, 0.0, 0.0))
                        pane.opacity = 0.0
                        ui.content.children.add(pane)
                        FadeTransition(javafx.util.Duration(250.0), pane).apply {
                            fromValue = 0.0
                            toValue = 1.0
                            setOnFinished { pane.opacity = 1.0 }
                            pt.children.add(this)
                        }
                    }
                }
                // Positions are recomputed before the fades start, so a new pane fades in where it
                // will stay.
                calculateNotificationPositions()
                pt.playFromStart()
            },
        )
        // Register Notifications listener
        notificationCallback = object : NotificationCallback {
            override fun showNotification(pane: Pane) {
                activeNotifications.add(pane)
            }

            override fun hideNotification(pane: Pane) {
                activeNotifications.remove(pane)
            }
        }.also {
            notifications.addNotificationCallback(it)
        }

        // Showing an external notification first hides every open one, so only the newest stays on
        // screen.
        extNotificationCallback = object : NotificationCallback {
            override fun showNotification(pane: Pane) {
                // Iterate over a copy, hideNotification removes from the list
                extActiveNotifications.toList().forEach(this::hideNotification)
                // Without a primary screen the pane is neither shown nor tracked.
                Screen.getPrimary()?.let { screen ->
                    showExtNotification(screen, screen.notificationPosition, ui.stack.scene.window as (Stage), pane)
                    extActiveNotifications.add(pane)
                }
            }

            override fun hideNotification(pane: Pane) {
                // Closing the pane's own stage removes it from the screen; the list entry is then
                // dropped.
                pane.scene?.window?.hide()
                extActiveNotifications.remove(pane)
            }
        }.also {
            extNotifications.addNotificationCallback(it)
        }

        // Every add and remove on the sticky message area goes through execOnFx, so the scene
        // graph changes happen through that helper even when a callback arrives from another
        // thread.
        activeStickyMessages.addListener(
            ListChangeListener { change ->
                while (change.next()) {
                    change.removed.forEach { pane ->
                        execOnFx {
                            ui.stickyMessageContent.children.remove(pane)
                        }
                    }
                    change.addedSubList.forEach { pane ->
                        execOnFx {
                            ui.stickyMessageContent.children.add(pane)
                        }
                    }
                }
            },
        )
        // Register Sticky Messages listener
        stickyMessageCallback = object : StickyMessageCallback {
            override fun showMessage(pane: Pane) {
                activeStickyMessages.add(pane)
            }

            override fun hideMessage(pane: Pane) {
                activeStickyMessages.remove(pane)
            }
        }.also {
            stickyMessages.addCallback(it)
        }

        // Covers analytics that finished initialising before this point; the listener added next
        // covers later changes.
        if (analytics.isInitialized().get()) {
            triggerRatingsCheck()
        }
        analytics.isInitialized().addListener(analyticsInitializedListener)

        var sceneSub: Subscription? = null
        // Key combinations can only be attached once the overlay has a scene, so they are added
        // from the scene subscription and the subscription is ended afterwards.
        sceneSub = appData.overlay?.sceneProperty()?.subscribe { scene ->
            scene?.let {
                addKeyCombinationHandler(scene, keyCombinationShowEmptyPage)
                addKeyCombinationHandler(scene, keyCombinationToggleFluidBackground)
                addKeyCombinationHandler(scene, keyCombinationToggleFluidBackgroundDuringMeasurement)
                sceneSub?.unsubscribe()
            }
        }

        // A missing key or a null result leaves the fluid background off.
        fluidBackgroundEnabled = resource.getBoolean("app.fluidBackground.enabled", false) ?: false
        logger.info(Supplier { "Fluid background is ".plus(if (fluidBackgroundEnabled) "enabled" else "disabled").plus(".") })

        // A missing key or a null result allows the background during measurement.
        fluidBackgroundDuringMeasurement =
            resource.getBoolean("app.fluidBackground.enabledDuringMeasurement", true) ?: true
        logger.info(Supplier {
            "Fluid background is ".plus(if (fluidBackgroundDuringMeasurement) "enabled" else "disabled")
                .plus(" during measurement.")
        })

        val themeName = resource.getString("app.fluidBackground.theme", "DORLAVO_BRANDING_COLORS")
            ?: "DORLAVO_BRANDING_COLORS"
        // An unknown theme name falls back to DORLAVO_BRANDING_COLORS.
        val bgTheme = FluidBackground.Themes.entries.firstOrNull { it.name == themeName }
            ?: FluidBackground.Themes.DORLAVO_BRANDING_COLORS
        logger.info(Supplier { "Fluid background theme is $bgTheme." })
        // Only a theme other than the branding entry replaces the background built by Root; index
        // 0 keeps it behind all other layers of the stack.
        if (bgTheme != FluidBackground.Themes.DORLAVO_BRANDING_COLORS) {
            ui.stack.children.remove(ui.background)
            ui.background = bgTheme.build(30.0)
            ui.stack.children.add(0, ui.background)
        }

        // Init Fluid background
        showFluidBackground()

        // Runs only when the background is on but not allowed during measurement: true pauses it
        // with STATIC, false resumes DYNAMIC.
        isRunning.addListener { _, _, newValue ->
            if (fluidBackgroundEnabled && !fluidBackgroundDuringMeasurement) {
                (ui.background as? FluidBackground)?.mode =
                    if (newValue!!) FluidBackground.Mode.STATIC else FluidBackground.Mode.DYNAMIC
            }
        }
        // Sets the value from the services' current state before the binding to the two flags
        // takes over.
        isRunning.value = performance.isRunning || bufferBloat.isRunning
        isRunning.bind(isPerformanceRunning.or(isBufferBloatRunning))

        // collectLatest drops unfinished handling of an older state when a new one arrives; each
        // collector gets this controller so it can update the running flags and the UI.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            performance.stateFlow.collectLatest(PerformanceStateCollector(this@RootController))
        }
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            bufferBloat.stateFlow.collectLatest(BufferBloatStateCollector(this@RootController))
        }
    }

    /**
     * Applies fluidBackgroundEnabled. When disabled, the background node leaves the stack and the
     * container style is cleared so its own background shows. When enabled and the node is
     * missing, the old background is disposed and a random theme is picked from those whose isDark
     * matches the current Theming. The new one is put first in the stack and the container is made
     * transparent so it shows through.
     */
    fun showFluidBackground() {
        if (!fluidBackgroundEnabled) {
            ui.stack.children.remove(ui.background)
            ui.container.style = ""
        } else {
            if (!ui.stack.children.contains(ui.background)) {
                (ui.background as? Disposable)?.dispose()
                ui.background =
                    FluidBackground.Themes.entries.filter { it.theme.isDark == Theming.theme.isDark }.shuffled().first().build(30.0)
                @Suppress("KotlinConstantConditions")
                ui.stack.children.addFirst(ui.background)
            }
            ui.container.style = "-fx-background-color: transparent;"
        }
    }

    /**
     * Use to dispose all resources
     */
    override fun dispose() {
        (ui.background as? Disposable)?.dispose()
        // If no component was recorded but a type was, the component is fetched again through the
        // mapping so it can still be disposed.
        if (lastUI != null) {
            (lastUI as? Disposable)?.dispose()
        } else if (lastUIType != null) {
            uiMapping.get(lastUIType)?.invoke()?.let { newUI -> (newUI as? Disposable)?.dispose() }
        }
        analytics.isInitialized().removeListener(analyticsInitializedListener)
        notificationCallback?.let { notifications.removeNotificationCallback(it) }
        extNotificationCallback?.let { extNotifications.removeNotificationCallback(it) }
        stickyMessageCallback?.let { stickyMessages.removeCallback(it) }
        // Each listener, callback and key handler registered in init is removed here, so the
        // helpers and the scene keep no reference to this controller.
        uiListenerId?.let { uiListenerId -> appData.unregisterUIListener(uiListenerId) }
        appSettingsListener?.let { appSettings.unregister(it) }
        lastUI = null
        lastUIType = null
        removeKeyCombinationHandler(keyCombinationShowEmptyPage)
        removeKeyCombinationHandler(keyCombinationToggleFluidBackground)
        removeKeyCombinationHandler(keyCombinationToggleFluidBackgroundDuringMeasurement)
    }

    /**
     * Exposes the last shown component to other classes of this package, such as the state
     * collectors.
     */
    internal val currentUI: UIComponent<*, *>?
        get() = lastUI

    /**
     * Looks the current page up again through the mapping and refreshes the header menu from it.
     */
    private fun updateLanguage() {
        uiMapping.get(appData.currentUI)?.invoke()?.let { updateMenu(it) }
    }

    // Analytics
    private fun onAnalyticsInitializedChanged(value: Boolean) {
        // Analytics becoming ready starts the ratings check; losing it hides any open ratings
        // message.
        if (value) {
            triggerRatingsCheck()
        } else {
            RatingsMessage.hide()
        }
    }

    /**
     * Does nothing when the user chose to hide the message. Otherwise it waits 5 s on the JavaFX
     * dispatcher, asks countly for the feedback widgets, and shows the first one of type rating,
     * if any.
     */
    private fun triggerRatingsCheck() {
        if (settings.hideRatingsMessage) return

        CoroutineScope(Dispatchers.JavaFx).launch {
            delay(5.seconds)
            countly.getFeedbackWidgets { widgets ->
                val ratingsWidget = widgets.firstOrNull { it.type == FeedbackWidgetType.rating }

                ratingsWidget?.let { RatingsMessage.show(it) }
            }
        }.start()
    }

    /**
     * Stacks notifications from the top: the first sits at translateY 8 and each next one is bound
     * to the previous one's translateY plus its height plus 10. With a first pane 40 px high, the
     * second lands at 8 + 40 + 10 = 58 and moves along if the first grows.
     */
    private fun calculateNotificationPositions() {
        (0..<activeNotifications.size).forEach { index ->
            activeNotifications[index].apply {
                // The old binding is dropped first, because a bound property cannot be set and
                // indices shift after a removal.
                translateYProperty().unbind()
                if (index == 0) {
                    translateY = 8.0
                } else {
                    activeNotifications[(index - 1)].let { prevNotification ->
                        translateYProperty().bind(prevNotification.translateYProperty().add(prevNotification.heightProperty().add(10)))
                    }
                }
            }
        }
    }

    /**
     * A migration counter above 5 opens the feedback dialog only when no silence date is set or
     * that date has passed. After the dialog its counter is reset to 0.
     */
    private fun checkRecurringIssues() {
        // The prompt below is shown unless a stored silence date still lies ahead.
        val recurringIssueSilencedUntil = settings.recurringIssueSilencedUntil()
        if (recurringIssueSilencedUntil != null && recurringIssueSilencedUntil.isAfter(LocalDateTime.now())) {
            logger.info("Recurring Issues silenced until: ${recurringIssueSilencedUntil.format(DateTimeFormatter.ISO_DATE)}")
        }
        var alreadyShown = false

        // Check Preference DB Migration recurring issues
        with(settings.getPreferenceMigrationIssueCount()) {
            // For example, a preference count of 6 with no silence date shows the dialog and
            // resets only that counter.
            if (this > 5L && (recurringIssueSilencedUntil == null || recurringIssueSilencedUntil.isBefore(
                    LocalDateTime.now(),
                ))
            ) {
                showFeedbackConfirmation(
                    translate("feedback.app.dialog.recurringIssue.title", resource),
                    translate("feedback.app.dialog.recurringIssue.description", resource),
                )
                settings.resetPreferenceMigrationIssueCount()
                // Ensures at most one dialog per run: with a preference count of 6 and a DB count
                // of 7, only the preference dialog appears and the DB count stays 7 for a later
                // run.
                alreadyShown = true
            } else if (this > 5) {
                logger.info("Recurring Preference DB migration issue count: $this")
            }
        }

        // Check Main DB Migration recurring issues (if not already shown)
        if (!alreadyShown) {
            with(settings.getDBMigrationIssueCount()) {
                if (this > 5L && (recurringIssueSilencedUntil == null || recurringIssueSilencedUntil.isBefore(
                        LocalDateTime.now(),
                    ))
                ) {
                    showFeedbackConfirmation(
                        translate("feedback.app.dialog.recurringIssue.title", resource),
                        translate("feedback.app.dialog.recurringIssue.description", resource),
                    )
                    settings.resetDBMigrationIssueCount()
                } else if (this > 5) {
                    logger.info("Recurring DB migration issue count: $this")
                }
            }
        }
    }

    /**
     * Opens FeedbackDialog in the overlay dialog with fixed sizes of 400 and 325 and returns the
     * dialog's nullable result. A true answer stores a silence date 31 days ahead, which
     * checkRecurringIssues then honours.
     */
    private fun showFeedbackConfirmation(title: String, text: String): Boolean? {
        return dialog.show(FXSize(400, max = 400), FXSize(325, max = 325)) {
            FeedbackDialog(altTitle = title, prependText = text) { result ->
                dispose()
                this@show.result = result
                this@show.close()
                if (result) {
                    val recurringIssueSilencedUntil = LocalDateTime.now().plusDays(31)
                    settings.recurringIssueSilencedUntil(recurringIssueSilencedUntil)
                }
            }.initAndBuild()
        }
    }

    /**
     * Switches the content area to the page for newUIType. A repeated type is ignored unless force
     * is set. A page implementing OnChangePage can veto leaving it, unless force is set. The new
     * page is built through ExecutorHelper and faded in over the old one, and the old component is
     * then disposed and the new type and component recorded.
     */
    private fun currentUITypeChange(newUIType: UIType, force: Boolean) {
        if (newUIType == this@RootController.lastUIType && !force) return
        uiMapping.get(newUIType)?.invoke()?.let { newUI ->
            val oldUI = this@RootController.lastUI ?: lastUIType?.let { ut -> uiMapping.get(ut)?.invoke() }
            if (newUI != oldUI || force) {
                if (oldUI is OnChangePage) {
                    oldUI.onChangePage().let { changePageResult ->
                        logger.debug("Result of the change page request: ${if (!changePageResult) "un" else ""}successful.")
                        if (!changePageResult && !force) {
                            // Putting the old type back into AppData makes the UI listener fire
                            // again with lastUIType, and that call returns at once because the
                            // type is unchanged.
                            appData.currentUI = this@RootController.lastUIType
                            return // not changing the current UI
                        }
                    }
                }
                // In-window notifications belong to the page being left, so they are cleared
                // before the switch.
                notifications.clear()
                val uiContent = ui.content
                ExecutorHelper.doAsynchronously(
                    pre = {},
                    action = {
                        if (!newUI.isInitiated) newUI.initAndBuild() else {
                            newUI.build().also {
                                (newUI as? Reinitializable)?.reinit()
                            }
                        }
                    },
                    onException = {},
                    post = { content ->
                        with(content) {
                            // The new content's maximum size is bound to the container minus the
                            // left and top panes, so it fills only the remaining area. Any earlier
                            // binding is dropped first because a property can hold only one.
                            this?.maxWidthProperty()?.unbind()
                            this?.maxWidthProperty()
                                ?.bind(this@RootController.ui.container.widthProperty().subtract(this@RootController.ui.container.left.let { it as Pane }.widthProperty()))

                            this?.maxHeightProperty()?.unbind()
                            this?.maxHeightProperty()
                                ?.bind(this@RootController.ui.container.heightProperty().subtract(this@RootController.ui.container.top.let { it as Pane }.heightProperty()))

                            // True when the content area holds only notification panes, such as on
                            // the first page. The new content is then added without a fade.
                            if (uiContent.children.none { !activeNotifications.contains(it) }) {
                                if (this != null) {
                                    uiContent.children.add(this)
                                }
                                updateMenu(newUI)
                            } else {
                                try {
                                    // The first child that is not a notification is taken to be
                                    // the page now shown; it fades out in 125 ms while the new
                                    // content fades in over 250 ms.
                                    val pane = uiContent.children.first { !activeNotifications.contains(it) }
                                    // Content that is already a child keeps its place and is only
                                    // made fully visible.
                                    if (uiContent.children.contains(this)) {
                                        this?.opacity = 1.0
                                    } else {
                                        if (this != null) {
                                            this.opacity = 0.0
                                        }
                                        uiContent.children.add(this)
                                        ParallelTransition().apply transition@{
                                            FadeTransition(javafx.util.Duration.millis(125.0), pane).apply {
                                                // The old page is detached only after its fade ends,
                                                // so both pages are briefly stacked.
                                                onFinished = EventHandler { uiContent.children.remove(pane) }
                                                fromValue = 1.0
                                                toValue = 0.0
                                                this@transition.children.add(this)
                                            }
                                            FadeTransition(javafx.util.Duration.millis(250.0), this@with)
                                                .apply {
                                                    onFinished =
                                                        EventHandler {
                                                            this@with?.opacity = 1.0
                                                        }
                                                    fromValue = 0.0
                                                    toValue = 1.0
                                                    this@transition.children.add(this)
                                                }
                                            playFromStart()
                                        }
                                        updateMenu(newUI)
                                    }
                                } catch (e: Exception) {
                                    // On failure the area is reset: every non-notification child
                                    // is removed and the new content is added at full opacity
                                    // without animation.
                                    logger.error("Recover from unexpected UI initialization problem.", e)
                                    uiContent.children.removeAll(uiContent.children.filter { !activeNotifications.contains(it) })
                                    if (this != null) {
                                        this.opacity = 1.0
                                        uiContent.children.add(this)
                                    }
                                }
                            }
                        }
                    },
                )
                if (oldUI is Disposable) oldUI.dispose()
                this@RootController.lastUIType = newUIType
                this@RootController.lastUI = newUI
            }
        }
    }

    /**
     * A page that implements MenuProvider supplies the header menu items; any other page clears
     * the menu with null.
     */
    private fun updateMenu(component: UIComponent<*, *>) {
        (component as? MenuProvider)?.apply {
            ui.headerBarUI.setMenu(this.getMenuItems())
        } ?: ui.headerBarUI.setMenu(null)
    }

    /**
     * Shows the pane alone in an ownerless-style transparent, non-modal stage owned by the main
     * window. The corner is reapplied whenever the pane's layout bounds change, with a 16 px gap
     * from the screen's visual bounds. For UPPER_RIGHT on bounds ending at x 1920 with a 300 px
     * wide pane, x = 1920 − 300 − 16 = 1604.
     */
    private fun showExtNotification(screen: Screen, position: ScreenPosition, primaryStage: Stage, pane: Pane) {
        val stage = Stage(StageStyle.TRANSPARENT)
        stage.initModality(Modality.NONE)
        stage.initOwner(primaryStage)

        @Suppress("KotlinConstantConditions")
        pane.layoutBoundsProperty().addListener { _, _, n ->
            when (position) {
                ScreenPosition.UPPER_LEFT -> {
                    stage.x = screen.visualBounds.minX + 16
                    stage.y = screen.visualBounds.minY + 16
                }

                ScreenPosition.UPPER_RIGHT -> {
                    stage.x = screen.visualBounds.maxX - n.width - 16
                    stage.y = screen.visualBounds.minY + 16
                }

                ScreenPosition.LOWER_LEFT -> {
                    stage.x = screen.visualBounds.minX + 16
                    stage.y = screen.visualBounds.maxY - n.height - 16
                }

                ScreenPosition.LOWER_RIGHT -> {
                    stage.x = screen.visualBounds.maxX - n.width - 16
                    stage.y = screen.visualBounds.maxY - n.height - 16
                }
            }
        }
        // The pane's own background is cleared and made transparent so only the styled rounded
        // area shows on the transparent scene.
        pane.background = Background.EMPTY

        pane.style = "-fx-background-color: transparent; -fx-background-radius: $defaultSimpleCSSBackgroundRadius;"
        val scene = Scene(pane)
        scene.fill = Color.TRANSPARENT
        // The scene needs the shared and app stylesheets itself, since it does not inherit the
        // main window's. The dark sheet is added only under a dark theme.
        scene.stylesheets.run {
            addAll(Constants.CSS_RESOURCES.map { it.toExternalForm() })
            addAll(CSS.DEFAULT_RESOURCES.map { it.toExternalForm() })
            if (Theming.theme.isDark) {
                scene.stylesheets.add("/res/application_dark.css")
            }
        }

        // The stage is shown after the scene is set, and requestFocus brings the notification to
        // the front.
        stage.setScene(scene)
        stage.show()
        stage.requestFocus()
    }
}
