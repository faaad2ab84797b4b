/*
 * Runs the application's header bar: language choice, theme cycling, the update badge, the user id
 * label and its copy menu, the page menu and small buttons shown while a measurement runs. init()
 * wires all listeners, subscriptions and flow collectors, and dispose() releases the update and
 * theme subscriptions and the UI listener. Performance and buffer-bloat state flows feed
 * isPerformanceRunning and isBufferBloatRunning, whose listeners build or drop a header button,
 * while onState creates or discards the matching MeasurementNotification. A button toggles its
 * notification through onAction, and currentUITypeChange keeps the buttons out of the header while
 * the performance or buffer-bloat page is shown.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.setContent
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.MenuConsumer
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.fx.fillSimpleComboBox
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ResourceInitializer
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.ui.MessageDialog
import ch.dorlavo.uxtest.ui.NotificationHelper
import ch.dorlavo.uxtest.ui.SnackBar
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.root.notification.MeasurementNotification
import ch.dorlavo.uxtest.ui.update.UpdateWizard

import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import javafx.animation.FadeTransition
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.FXCollections
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.CustomMenuItem
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.Tooltip
import javafx.scene.input.Clipboard
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment
import javafx.util.Duration

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignB
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.kordamp.ikonli.materialdesign2.MaterialDesignM
import org.kordamp.ikonli.materialdesign2.MaterialDesignR
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import org.kordamp.ikonli.materialdesign2.MaterialDesignT
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

/**
 * Receives the current page's menu items through setMenu as a MenuConsumer and reads all services
 * and shared app state through Koin injection.
 */
class HeaderBarController(ui: HeaderBar) : UIController<HeaderBar>(ui), MenuConsumer, KoinComponent {

    private val version: VersionInfoData by inject()
    private val appReady: AppReady by inject()
    private val appSettings: AppSettings by inject()
    private val appData: AppData by inject()
    private val resource: Resource by inject()
    private val settings: SettingsService by inject()
    private val analytics: AnalyticsService by inject()
    private val resourceInitializer: ResourceInitializer by inject()
    private val performance: PerformanceService by inject()
    private val bufferBloat: BufferBloatService by inject()
    private val notifications: NotificationHelper by inject()

    /**
     * Id returned by registerUIListener, kept so dispose can unregister the same listener.
     */
    private var uiListenerId: UUID? = null
    /**
     * UI type last applied by currentUITypeChange; a repeated call with the same type is skipped
     * unless forced.
     */
    private var lastUIType: UIType? = null

    /**
     * Mirror the running flag of each service's state flow; the listeners added in init build or
     * remove the matching header button.
     */
    internal val isPerformanceRunning: BooleanProperty = SimpleBooleanProperty(this, "isPerformanceRunning", false)
    internal val isBufferBloatRunning: BooleanProperty = SimpleBooleanProperty(this, "isBufferBloatRunning", false)
    /**
     * Non-null only between a running change to true and the next change to false.
     */
    private var performanceRunningButton: Button? = null
    private var bufferBloatRunningButton: Button? = null

    /**
     * Each notification is created by onState while its measurement runs; the Visible flag records
     * whether it is currently added to the notification helper, so onAction knows whether to add
     * or remove it.
     */
    internal var nPerformance: MeasurementNotification? = null
    internal var nPerformanceVisible = false
    internal var nBufferBloat: MeasurementNotification? = null
    internal var nBufferBloatVisible = false

    /**
     * Kept only so dispose can unsubscribe them.
     */
    private var themeSubscription: Subscription? = null
    private var updateSubscription: Subscription? = null

    /**
     * Last items given to setMenu; onPageMenu wraps them into a context menu each time it opens.
     */
    private var menuItems: List<MenuItem>? = null

    fun onMenu() {
        // The icon is chosen from the state the toggle below is about to produce: BACKBURGER while
        // the menu is open, MENU while it is closed.
        ui.menu.graphic = createMaterialIcon(
            if (!appData.isMenuVisible) MaterialDesignB.BACKBURGER else MaterialDesignM.MENU
        )
        if (appData.isMenuVisible) {
            onBack()
        } else {
            appData.isMenuVisible = true
            AnalyticsService.APP_SHOW_MENU.addData("value", true).send()
        }
    }

    fun onIcon() {
        // Navigation and the page analytics event happen only when another page is current, so
        // repeated clicks send no duplicate event.
        if (UIType.PERFORMANCE != appData.currentUI) {
            appData.currentUI = UIType.PERFORMANCE
            AnalyticsService.PAGE_PERFORMANCE.send()
        }
    }

    fun onBack() {
        appData.isMenuVisible = false
        AnalyticsService.APP_SHOW_MENU.addData("value", false).send()
    }

    fun onUserId() {
        // The template is filled positionally with home, language and user id; the language falls
        // back to "en" when no locale is set.
        val url = String.format(
            resource.getSafeString("url.userReport.template"),
            appSettings.home,
            resource.locale?.language ?: "en",
            appSettings.userId
        )
        // When hostServices is null nothing opens, but the analytics event below is still sent.
        appData.hostServices?.showDocument(url)
        AnalyticsService.WEB_UX_USER_RESULTS.send()
    }

    fun onUpdate() {
        // This uses let rather than ?.let, so with no update info os is null, neither Windows
        // check matches and the update wizard opens.
        appReady.updateCheckResult.updateInfo?.os.let { os ->
            if ((OS.WINDOWS_LEGACY == os || OS.WINDOWS == os) &&
                System.getProperty("isMSI", null).takeIf { it?.isNotEmpty() == true } == "true"
            ) {
                // Download path built from base path and file name; when it is null, the dialog
                // text gets nothing appended.
                val dl = appReady.updateCheckResult.updateInfo?.let { "${it.downloadBasePath}/${it.filename}" }
                MessageDialog.show(
                    "update.check.available".translateWith(resource),
                    "update.check.available.msi".translateWith(resource) + (dl?.let { "\n\n$it" } ?: ""),
                    listOf(MessageDialog.Result.OK),
                    configureCard = {
                        it.iconLabel.isVisible = true
                        it.icon.iconCode = MaterialDesignD.DOWNLOAD
                        it.message.textAlignment = TextAlignment.CENTER
                    }
                )
                // Returning here keeps the update wizard from opening after the MSI dialog.
                return
            }
        }

        UpdateWizard.show()
    }

    fun onThemeToggled() {
        // Cycles LIGHT to DARK to SYSTEM and back to LIGHT; the new theme is then persisted and
        // reported by name.
        when (Theming.theme) {
            Theming.Theme.LIGHT -> Theming.theme = Theming.Theme.DARK
            Theming.Theme.DARK -> Theming.theme = Theming.Theme.SYSTEM
            Theming.Theme.SYSTEM -> Theming.theme = Theming.Theme.LIGHT
        }
        settings.selectedTheme = Theming.theme
        AnalyticsService.APP_SETTINGS_SELECTED_THEME.addData("theme", Theming.theme.name).send()
    }

    fun onPageMenu() {
        // Does nothing when no items were set or the list is empty.
        menuItems?.let { items ->
            if (items.isNotEmpty()) {
                val newItems = items.map { item ->
                    if (item is CustomMenuItem) return@map item
                    val box = HBox(8.0)
                    box.minWidth = 250.0
                    box.maxWidth = 250.0
                    box.setAlignment(Pos.CENTER)
                    item.graphic?.let { box.children.add(it) }
                    item.text?.let { text ->
                        val label = Label(text).apply {
                            textAlignment = TextAlignment.CENTER
                            alignment = Pos.CENTER
                            isWrapText = true
                            setHgrow(Priority.ALWAYS)
                        }
                        box.children.add(label)
                    }
                    box.setHgrow(Priority.ALWAYS)
                    CustomMenuItem(box).apply {
                        isHideOnClick = true
                        // The wrapper forwards its action to the original item's handler, so the
                        // page's own handlers still run.
                        setOnAction {
                            item.onAction?.handle(it)
                        }
                    }
                }
                // An existing context menu on the button is reused with its items replaced;
                // otherwise a new one is created, styled and attached.
                val menu = ui.pageMenu.contextMenu?.also {
                    it.items.setAll(newItems)
                } ?: ContextMenu(*newItems.toTypedArray()).also {
                    it.styleClass.add("fake-start-context-menu")
                    ui.pageMenu.contextMenu = it
                }
                // A second click while the menu is showing closes it instead of reopening it.
                if (menu.isShowing) {
                    menu.hide()
                } else {
                    showMenu(menu)
                }
            }
        }
    }

    private fun showMenu(menu: ContextMenu) {
        val scene = ui.pageMenu.scene

        // Screen position is window origin plus the scene's offset in the window plus the button's
        // position in the scene. Example: window (100, 50), scene (0, 30), node (400, 10) gives
        // (500, 90), so the menu opens at x 295, y 95 plus the button height.
        val windowCoord = Point2D(scene.window.x, scene.window.y)
        val sceneCoord = Point2D(scene.x, scene.y)
        val nodeCoord = ui.pageMenu.localToScene(0.0, 0.0)
        // Rounded to whole pixels before the offsets are applied.
        val clickX = (windowCoord.x + sceneCoord.x + nodeCoord.x).roundToInt().toDouble()
        val clickY = (windowCoord.y + sceneCoord.y + nodeCoord.y).roundToInt().toDouble()

        // open the menu below the page menu button, shifted to the left
        menu.show(scene.window, clickX - 205, clickY + ui.pageMenu.height + 5)
    }

    @Suppress("DuplicatedCode")
    fun init() {

        // update language
        val languageBox = ui.languageBox
        // Available languages come from a comma-separated resource string parsed as language tags;
        // each entry is shown as its upper-case language code.
        languageBox.fillSimpleComboBox(
            FXCollections.observableArrayList(resource.getSafeString("menu.basic.language.available").split(",").map { Locale.forLanguageTag(it) }),
            { locale -> locale.language.uppercase() }
        )
        languageBox.selectionModel.select(resource.locale)
        // Each selection updates the resource language, the saved settings and the analytics
        // language, and sends a change event only when ignoreLanguageChange is false.
        languageBox.selectionModel.selectedItemProperty().addListener { _, old, locale ->
            resource setLanguage locale.language
            settings.updateLanguage(locale)
            analytics.updateLanguage()
            if (!ignoreLanguageChange) AnalyticsService.APP_LANGUAGE_CHANGE
                .addData {
                    put("from", old.language)
                    put("to", locale.language)
                }
                .send()
        }
        // The initializer's selection is wrapped in ignoreLanguageChange so that the language is
        // still applied but no user change event is sent.
        resourceInitializer.initializeResource { ignoreLanguageChange = true; languageBox.selectionModel?.select(it); ignoreLanguageChange = false }

        // Same mapping as onMenu: BACKBURGER while the menu is visible.
        ui.menu.graphic = createMaterialIcon(if (appData.isMenuVisible) MaterialDesignB.BACKBURGER else MaterialDesignM.MENU)

        // Hidden until an update check result arrives; it is shown and animated on each result
        // that is forced or has an update available.
        ui.update.isVisible = false
        updateSubscription = appReady.updateCheckResultProperty.subscribeCompat { _, n ->
            ui.update.isVisible = appReady.forceUpdate || n?.updateAvailable == true
            if (appReady.forceUpdate || n?.updateAvailable == true) ui.update.triggerUpdateAnimation()
        }

        // Registers for page changes, then applies the current page at once, treating no page as
        // PERFORMANCE.
        uiListenerId = appData.registerUIListener { currentUITypeChange(it) }
        currentUITypeChange(appData.currentUI ?: UIType.PERFORMANCE)

        isPerformanceRunning.addListener { _, _, n -> handlePerformanceRunningChange(n) }
        isBufferBloatRunning.addListener { _, _, n -> handleBufferBloatRunningChange(n) }

        // Collected on the JavaFX dispatcher because each state touches properties and nodes. The flows
        // hold null while no measurement has run or after one ended.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            performance.stateFlow.collectLatest { state ->
                isPerformanceRunning.set(state?.isRunning == true)
                // The two setter lambdas let onState write this controller's fields for the right
                // measurement without knowing which one it handles.
                onState(MeasurementType.PERFORMANCE, state?.isRunning == true, nPerformance, { nPerformanceVisible = it }, { nPerformance = it })
            }
        }
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            bufferBloat.stateFlow.collectLatest { state ->
                isBufferBloatRunning.set(state?.isRunning == true)
                onState(MeasurementType.BUFFER_BLOAT, state?.isRunning == true, nBufferBloat, { nBufferBloatVisible = it }, { nBufferBloat = it })
            }
        }

        // The user id label gets a copy menu; nothing is copied and no snack bar appears when no
        // user id is set.
        ui.userId
            .apply {
                contextMenu = ContextMenu(
                    MenuItem().apply {
                        textProperty().bind(resource.getBinding("menu.userId.contextMenu.copy"))
                        action {
                            appSettings.userId?.let { userId ->
                                Clipboard.getSystemClipboard()?.setContent {
                                    putString(userId.toString())
                                    SnackBar(translate("menu.userId.contextMenu.copied", resource)).show()
                                }
                            }
                        }
                    }
                ).apply {
                    styleClass.add("fake-start-context-menu")
                }
            }

        // The header theme icon and its color follow each theme change.
        themeSubscription = Theming.themeProperty.subscribeCompat { theme ->
            ui.theme.graphic = when (theme) {
                Theming.Theme.LIGHT -> createMaterialIcon(MaterialDesignW.WHITE_BALANCE_SUNNY, iconColor = Theming.colorPerformanceLight)
                Theming.Theme.DARK -> createMaterialIcon(MaterialDesignW.WEATHER_NIGHT, iconColor = Theming.colorItrTransparent)
                Theming.Theme.SYSTEM -> createMaterialIcon(MaterialDesignT.THEME_LIGHT_DARK, iconColor = Theming.colorIcon)
            }
        }

        // Text is refreshed on every later locale change and once right away for the current
        // locale.
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }

        updateLanguage()
    }

    /**
     * Undoes the update and theme subscriptions and the UI listener registered in init.
     */
    override fun dispose() {
        updateSubscription?.unsubscribe()
        themeSubscription?.unsubscribe()
        uiListenerId?.let { appData.unregisterUIListener(it) }
    }

    override fun setMenu(menuItems: List<MenuItem>?) {
        // The page menu button's parent is hidden when the list is null or empty.
        ui.pageMenu.parent.isVisible = menuItems?.isNotEmpty() ?: false
        this.menuItems = menuItems
    }

    private fun updateLanguage() {
        ui.title.updateText(resource, "menu.basic.hyperlink.speedtest.dorlavo")

        // Adds " (32Bit)" when the OS architecture string ends in "32"; system info comes from
        // settings, or is collected now when settings have none.
        val vString = version.appVersionString(true, true) + ((appSettings.systemInfo ?: GetSystemInfo.collect(false))?.classifiedOsArchitecture?.let { if (it.endsWith("32")) " (32Bit)" else "" } ?: "")
        // Release date formatted as day.month.year; any formatting exception yields null.
        val vRD = version.appReleaseDate?.let { try { DateTimeFormatter.ofPattern("dd.MM.yyyy").format(it) } catch (ignored: Exception) { null } }
        ui.version.text = vString
        // The version tooltip with version and date is set only when a date exists; otherwise any
        // existing tooltip is uninstalled.
        vRD?.let { ui.version.updateTooltip(resource, "header.version.tooltip", FXSize(max = 300), args = *arrayOf(vString, vRD)) } ?: ui.version.tooltip?.let { Tooltip.uninstall(ui.version, it) }

        ui.userId.updateTooltip(resource, "default.tooltip.userid", FXSize(max = 300))
        // The label shows the translated user id format, or stays empty when no user id is set.
        appSettings.userId?.let {
            ui.userId.text = String.format(translate("default.label.userid", resource), it)
        } ?: run {
            ui.userId.text = ""
        }

        ui.update.updateLanguage(resource)
    }

    /**
     * On the performance or buffer-bloat page the running buttons are removed at once; on any
     * other page they are added. force lets a newly built button be placed even though the page
     * has not changed.
     */
    private fun currentUITypeChange(lastUIType: UIType?, force: Boolean = false) {
        if (lastUIType == this.lastUIType && !force) return
        this.lastUIType = lastUIType
        if (UIType.PERFORMANCE == lastUIType || UIType.BUFFER_BLOAT == lastUIType) {
            performanceRunningButton?.let(::onRemove)
            bufferBloatRunningButton?.let(::onRemove)
        } else {
            performanceRunningButton?.let(::onAdd)
            bufferBloatRunningButton?.let(::onAdd)
        }
    }

    /**
     * A running state with no notification creates one bound to its page and state flow, marks it
     * hidden, calls init(null) and stores it; a running state with an existing notification
     * changes nothing. A stopped state removes any notification from the helper and clears the
     * flag and field.
     */
    internal fun onState(type: MeasurementType, isRunning: Boolean, notification: MeasurementNotification?, setVisible: (Boolean) -> Unit, setNotification: (MeasurementNotification?) -> Unit) {
        if (isRunning) {
            if (notification == null) {
                MeasurementNotification(
                    type,
                    when (type) {
                        MeasurementType.PERFORMANCE -> UIType.PERFORMANCE
                        MeasurementType.BUFFER_BLOAT -> UIType.BUFFER_BLOAT
                    },
                    when (type) {
                        MeasurementType.PERFORMANCE -> performance.stateFlow
                        MeasurementType.BUFFER_BLOAT -> bufferBloat.stateFlow
                    }
                ) {
                    // Close callback of the notification: it clears the stored field and the
                    // visible flag.
                    setNotification.invoke(null)
                    setVisible.invoke(false)
                }.also { n ->
                    setVisible.invoke(false)
                    n.init(null)
                    setNotification.invoke(n)
                }
            }
        } else {
            notification?.let {
                notifications.removeNotification(it)
                setVisible.invoke(false)
            }
            setNotification.invoke(null)
        }
    }

    private fun handlePerformanceRunningChange(running: Boolean? = false) {
        // Only an explicit false removes the button; true or null builds a fresh one.
        if (false == running) {
            performanceRunningButton?.let(::onRemove)
            performanceRunningButton = null
        } else {
            performanceRunningButton = ui.buildRunningServiceButton(MaterialDesignS.SPEEDOMETER).also { b ->
                b.tooltip = Tooltip(translate("header.runningService.performance", resource))
                b.action {
                    // A click toggles the performance notification only while one exists.
                    nPerformance?.let { onAction(it, nPerformanceVisible) { nPerformanceVisible = it } }
                }
            }
            // Forced so the new button is added or kept out according to the current page.
            currentUITypeChange(appData.currentUI, true)
        }
    }

    private fun handleBufferBloatRunningChange(running: Boolean? = false) {
        // Only an explicit false removes the button; true or null builds a fresh one.
        if (false == running) {
            bufferBloatRunningButton?.let(::onRemove)
            bufferBloatRunningButton = null
        } else {
            bufferBloatRunningButton = ui.buildRunningServiceButton(MaterialDesignR.ROUTER_NETWORK).also { b ->
                b.tooltip = Tooltip(translate("header.runningService.bufferBloat", resource))
                b.action {
                    // A click toggles the buffer-bloat notification only while one exists.
                    nBufferBloat?.let { onAction(it, nBufferBloatVisible) { nBufferBloatVisible = it } }
                }
            }
            // Forced so the new button is added or kept out according to the current page.
            currentUITypeChange(appData.currentUI, true)
        }
    }

    private fun onAdd(button: Button, animated: Boolean = false) {
        // A button already in the filler is not added a second time; the optional fade-in takes
        // 125 ms from zero to full opacity.
        if (!ui.filler.children.contains(button)) {
            ui.filler.children.add(button)
            if (animated) {
                button.opacity = 0.0
                FadeTransition(Duration(125.0), button).apply {
                    cycleCount = 1
                    isAutoReverse = false
                    fromValue = 0.0
                    toValue = 1.0
                    setOnFinished { button.opacity = 1.0 }
                }.playFromStart()
            }
        }
    }

    /**
     * Without animation the button leaves at once; with animation it fades out for 125 ms and is
     * removed only when the fade ends.
     */
    private fun onRemove(button: Button, animated: Boolean = false) {
        if (!animated) {
            ui.filler.children.remove(button)
        } else {
            button.opacity = 1.0
            FadeTransition(Duration(125.0), button).apply {
                cycleCount = 1
                isAutoReverse = false
                fromValue = 1.0
                toValue = 0.0
                setOnFinished {
                    button.opacity = 0.0
                    ui.filler.children.remove(button)
                }
            }.playFromStart()
        }
    }

    private fun onAction(notification: MeasurementNotification, visible: Boolean, setVisible: (Boolean) -> Unit) {
        // A visible notification is removed and marked hidden with no analytics; a hidden one is
        // added, marked visible and reported with its measurement's event.
        if (visible) {
            notifications.removeNotification(notification)
            setVisible(false)
            return
        }
        notifications.addNotification(notification)
        setVisible(true)
        when (notification.type) {
            MeasurementType.PERFORMANCE -> AnalyticsService.APP_MEASUREMENT_PERFORMANCE_NOTIFICATION
            MeasurementType.BUFFER_BLOAT -> AnalyticsService.APP_MEASUREMENT_BUFFERBLOAT_NOTIFICATION
        }.send()
    }

    /**
     * True only while the resource initializer's callback selects a language, so that the
     * selection listener sends no analytics event.
     */
    private var ignoreLanguageChange = false
}
