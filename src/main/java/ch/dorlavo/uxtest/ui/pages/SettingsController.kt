/*
 * Drives the settings page. It resets the setting cards to their defaults once the user confirms,
 * and opens the export and import wizards in fixed-size overlay dialogs. It also blocks leaving
 * the page while a card's check fails, and slides three settings panes sideways when the segmented
 * button selection changes. init attaches the segment subscription, theme subscription, width
 * listener and locale listener, and dispose removes most of them. lastSelectedSegment carries the
 * pane state between calls, and reinit runs init again before reinitialising every card.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.SnackBar
import ch.dorlavo.uxtest.ui.animation.SegmentedButton
import ch.dorlavo.uxtest.ui.export.ExportWizardPages
import ch.dorlavo.uxtest.ui.export.ImportWizardPages
import ch.dorlavo.uxtest.ui.pages.settings.SettingsDialogs

import java.util.Locale

import javafx.animation.ParallelTransition
import javafx.animation.TranslateTransition
import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Priority
import javafx.util.Duration

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.abs

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SettingsController(ui: Settings) : UIController<Settings>(ui),
    Reinitializable,
    OnChangePage,
    KoinComponent {
    private val resource: Resource by inject()

    private val dialogs: OverlayDialog by inject()

    private val settingsDialogs: SettingsDialogs by inject()

    /**
     * The listener ignores the old and new locale and rebuilds all tab labels from the resource's
     * current locale.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        updateLanguage()
    }

    val defaultSettingsText: String
        get() = resource.getSafeString("dialog.button.defaultSettings")

    /**
     * The confirm dialog's result is nullable, so both a null and a false answer leave every card
     * unchanged. The reference system card is only switched back to automatic server selection
     * instead of receiving applyDefaults.
     */
    fun applyDefaults() {
        settingsDialogs.createConfirmDefaultsDialog()?.also { confirmed ->
            if (confirmed) {
                ui.referenceSystemCard?.autoServerSelection = true
                ui.uiSettingsCard?.applyDefaults()
                ui.otherSettingsCard?.applyDefaults()

                listOf(
                    ui.performanceMeasurementCard,
                    ui.bufferBloatMeasurementCard
                ).forEach { card ->
                    card?.applyDefaults()
                    // On each measurement card, updateSelection runs after applyDefaults, in that
                    // order.
                    card?.updateSelection()
                }

                // The analytics event is sent only on the confirmed path.
                AnalyticsService.APP_SETTINGS_DEFAULTS.send()
            }
        }
    }

    val exportDatabaseText: String
        get() = "dialog.export.title".translate(resource)

    /**
     * The dialog is fixed at 640 by 480, and the inner card at 620 by 460, leaving 20 px in each
     * dimension. In this code, only the wizard's completion callback sets the dialog result to
     * true.
     */
    fun exportDatabase(): Boolean? = dialogs.show(
        FXSize(min = 640, max = 640),
        FXSize(min = 480, max = 480)
    ) {
        createCardPane(
            title = exportDatabaseText,
            showHeader = false,
            fillHeight = true
        ) { _, _ ->
            applySize(
                FXSize(min = 640 - 20, max = 640 - 20),
                FXSize(min = 480 - 20, max = 480 - 20)
            )
            // Unbounded maximum sizes plus Priority.ALWAYS let the card stretch over the whole
            // dialog area.
            maxHeight = Double.MAX_VALUE
            maxWidth = Double.MAX_VALUE
            setVgrow(Priority.ALWAYS)
            alignment = Pos.CENTER

            children.add(
                Wizard(
                    resource = resource,
                    pageToUIMapping = ExportWizardPages.pageToUIMapping()
                ) {
                    dispose()
                    // The this@show label routes result and close to the dialog scope rather than
                    // to the card pane or the wizard.
                    this@show.result = true
                    this@show.close()
                }.initAndBuild().apply {
                    // The built wizard node is likewise unbounded and grows vertically, so it
                    // fills the card.
                    maxHeight = Double.MAX_VALUE
                    maxWidth = Double.MAX_VALUE
                    setVgrow(Priority.ALWAYS)
                }
            )

            // This runs while the card content is built, so the event marks each opening of the
            // wizard, not its completion.
            AnalyticsService.WIZARD_EXPORT.send()
        }.card
    }

    val importDatabaseText: String
        get() = "dialog.import.title".translate(resource)

    /**
     * Mirrors exportDatabase with the import wizard pages and the import analytics event,
     * including the 640 by 480 dialog and 20 px inset.
     */
    fun importDatabase(): Boolean? = dialogs.show(
        FXSize(min = 640, max = 640),
        FXSize(min = 480, max = 480)
    ) {
        createCardPane(
            title = importDatabaseText,
            showHeader = false,
            fillHeight = true
        ) { _, _ ->
            applySize(
                FXSize(min = 640 - 20, max = 640 - 20),
                FXSize(min = 480 - 20, max = 480 - 20)
            )
            maxHeight = Double.MAX_VALUE
            maxWidth = Double.MAX_VALUE
            setVgrow(Priority.ALWAYS)
            alignment = Pos.CENTER

            children.add(
                Wizard(
                    resource = resource,
                    pageToUIMapping = ImportWizardPages.pageToUIMapping()
                ) {
                    dispose()
                    this@show.result = true
                    this@show.close()
                }.initAndBuild().apply {
                    maxHeight = Double.MAX_VALUE
                    maxWidth = Double.MAX_VALUE
                    setVgrow(Priority.ALWAYS)
                }
            )

            AnalyticsService.WIZARD_IMPORT.send()
        }.card
    }

    private var selectedSegmentedButtonSub: Subscription? = null
    private var themeSub: Subscription? = null
    /**
     * Any width above 10 px, including every later resize, forces the General segment and calls
     * the handler directly with a null old value. Before the first layout, lastSelectedSegment is
     * null, so this call places the panes. For a width of 800, General sits at 0, performance at
     * 810 and buffer bloat at 1620.
     */
    private val contentStackWidthListener = ChangeListener<Number> { _, _, newValue ->
        if ((newValue?.toDouble() ?: 0.0) > 10.0) {
            ui.settingsSegmentedButton.selectedItem = ui.settingsSegmentGeneral
            handleSelectedSegmentChanges(null, ui.settingsSegmentedButton.selectedItem)
        }
    }
    /**
     * Stays null until the first layout pass, which is how the handler tells initial placement
     * apart from a real segment switch.
     */
    private var lastSelectedSegment: SegmentedButton.Item<String>? = null

    /**
     * Listeners are attached before updateLanguage runs, and updateLanguage is also called
     * directly so the labels are filled without waiting for a locale change.
     */
    fun init() {
        selectedSegmentedButtonSub = ui.settingsSegmentedButton.selectedItemProperty.subscribeCompat { old, new ->
            handleSelectedSegmentChanges(old, new)
        }
        ui.contentStack.widthProperty().addListener(contentStackWidthListener)
        themeSub = Theming.themeProperty.subscribeCompat { applySegmentedButtonCSS(it) }

        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    /**
     * Cards are checked in a fixed order: reference system, then performance, then buffer bloat.
     * The first failure shows its own snackbar and returns false without checking the rest, and an
     * absent card counts as passing.
     */
    override fun onChangePage(): Boolean {
        var result = ui.referenceSystemCard?.onChangePage() ?: true
        if (!result) {
            SnackBar(
                "settings.server.checkFailed.message".translate(resource)
            ).show()
            return false
        }

        result = ui.performanceMeasurementCard?.onChangePage() ?: true
        if (!result) {
            SnackBar(
                "settings.measurement.performance.checkFailed.message".translate(resource)
            ).show()
            return false
        }

        result = ui.bufferBloatMeasurementCard?.onChangePage() ?: true
        if (!result) {
            SnackBar(
                "settings.measurement.bufferBloat.checkFailed.message".translate(resource)
            ).show()
            return false
        }

        return true
    }

    /**
     * Disposes all seven cards, including the two new-series cards that applyDefaults never
     * touches.
     */
    override fun dispose() {
        selectedSegmentedButtonSub?.unsubscribe()
        ui.contentStack.widthProperty().removeListener(contentStackWidthListener)
        ui.referenceSystemCard?.dispose()
        ui.uiSettingsCard?.dispose()
        ui.otherSettingsCard?.dispose()
        ui.performanceMeasurementCard?.dispose()
        ui.performanceNewSeriesCard?.dispose()
        ui.bufferBloatMeasurementCard?.dispose()
        ui.bufferBloatNewSeriesCard?.dispose()

        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * init re-attaches the controller's listeners before each card is reinitialised.
     */
    override fun reinit() {
        init()
        ui.apply {
            referenceSystemCard?.reinit()
            uiSettingsCard?.reinit()

            otherSettingsCard?.reinit()

            performanceMeasurementCard?.reinit()
            performanceNewSeriesCard?.reinit()

            bufferBloatMeasurementCard?.reinit()
            bufferBloatNewSeriesCard?.reinit()
        }
    }

    /**
     * Loads settings_main.css, or settings_main_dark.css for a dark theme, from the classpath. If
     * the resource is missing, css is null and the current stylesheets stay as they are.
     */
    @OptIn(ExperimentalEncodingApi::class)
    internal fun applySegmentedButtonCSS(
        v: Theming.Theme = Theming.theme
    ) {
        val css = SettingsController::class.java.getResourceAsStream(
            "/res/seg/settings_main${
                if (v.isDark) "_dark" else ""
            }.css"
        )?.bufferedReader()?.use { it.readText() }

        // The theme stylesheet is attached as a data URL, replacing any previously attached one
        css?.also { s ->
            ui.settingsSegmentedButton.stylesheets.removeAll { it.startsWith("data:text/css;base64,") }
            // Encoding the text as a base64 data URL lets the stylesheet be added from a string
            // without a file on disk. The removeAll above drops every such data URL on this
            // button, not only ones added here.
            ui.settingsSegmentedButton.stylesheets.add(
                "data:text/css;base64,${Base64.encode(
                    s.toByteArray()
                )}"
            )
        }
    }

    /**
     * Branches run in order: restore on deselection, first-time placement, ignore a null
     * selection, then animate. The switch to animate is recorded in lastSelectedSegment before any
     * animation starts.
     */
    private fun handleSelectedSegmentChanges(
        oldValue: SegmentedButton.Item<String>?,
        newValue: SegmentedButton.Item<String>?
    ) {
        // A deselection keeps the previous segment selected
        if (oldValue != null && newValue == null) {
            ui.settingsSegmentedButton.selectedItem = oldValue
            lastSelectedSegment = oldValue
            return
        }
        // First layout: place the pages side by side without animation
        if (oldValue == null && lastSelectedSegment == null) {
            ui.generalSettings.translateX = 0.0
            ui.performanceSettings.translateX = ui.contentStack.width + 10
            ui.bufferBloatSettings.translateX = ui.contentStack.width * 2 + 20
            lastSelectedSegment = ui.settingsSegmentedButton.items.first()
            return
        }
        // A null new value after the first layout leaves the panes where they are.
        if (newValue == null) {
            return
        }

        lastSelectedSegment = newValue

        // Indices come from the button's item list. A null old value, as sent by the width
        // listener, yields -1 from indexOf.
        val indices = ui.settingsSegmentedButton.items.let {
            Pair(it.indexOf(oldValue), it.indexOf(newValue))
        }

        // Distance scales the animation time. Moving between items at indices 0 and 2 gives 2 ×
        // 125 = 250 ms, and from -1 to 0 gives 125 ms.
        val distance = abs(indices.second - indices.first).toDouble()

        // Targets for the general, performance and buffer bloat panes: the chosen pane goes to 0
        // and each other pane is offset by one content width plus a 10 px gap per step. With
        // performance chosen at width 800 this gives -810, 0 and 810. An unknown item returns
        // without animating.
        val xDeviation = when (newValue) {
            ui.settingsSegmentGeneral -> listOf(0.0, ui.contentStack.width + 10, ui.contentStack.width * 2 + 20)
            ui.settingsSegmentPerformance -> listOf(-ui.contentStack.width - 10, 0.0, ui.contentStack.width + 10)
            ui.settingsSegmentBufferBloat -> listOf(-ui.contentStack.width * 2 - 20, -ui.contentStack.width - 10, 0.0)
            else -> null
        } ?: return

        val x1 = xDeviation[0]
        val x2 = xDeviation[1]
        val x3 = xDeviation[2]

        val transition1 = TranslateTransition(
            ANIMATION_DURATION.multiply(distance), ui.generalSettings
        ).apply {
            toX = x1
            setOnFinished {
                // Each finish handler writes toX into translateX, so the pane ends exactly on its
                // target.
                ui.generalSettings.translateX = toX
            }
        }

        val transition2 = TranslateTransition(
            ANIMATION_DURATION.multiply(distance), ui.performanceSettings
        ).apply {
            toX = x2
            setOnFinished {
                ui.performanceSettings.translateX = toX
            }
        }

        val transition3 = TranslateTransition(
            ANIMATION_DURATION.multiply(distance), ui.bufferBloatSettings
        ).apply {
            toX = x3
            setOnFinished {
                ui.bufferBloatSettings.translateX = toX
            }
        }

        listOf(
            transition1,
            transition2,
            transition3
        ).let {
            // A new transition is built for every switch, playing the three slides together once
            // without reversing.
            ParallelTransition().apply {
                children.addAll(it)
                cycleCount = 1
                isAutoReverse = false
            }.playFromStart()
        }
    }

    /**
     * Both the normal and the selected node get the translated text, so a tab reads the same
     * whether or not it is selected. Nodes that are not Labels are skipped.
     */
    private fun updateLanguage() {
        "settings.tabs.general".translate(resource).also { text ->
            (ui.settingsSegmentGeneral.node as? Label)?.text = text
            (ui.settingsSegmentGeneral.selectedNode as? Label)?.text = text
        }
        "settings.tabs.performance".translate(resource).also { text ->
            (ui.settingsSegmentPerformance.node as? Label)?.text = text
            (ui.settingsSegmentPerformance.selectedNode as? Label)?.text = text
        }
        "settings.tabs.bufferBloat".translate(resource).also { text ->
            (ui.settingsSegmentBufferBloat.node as? Label)?.text = text
            (ui.settingsSegmentBufferBloat.selectedNode as? Label)?.text = text
        }
    }

    companion object {
        /**
         * This is the duration for one index step, multiplied by the distance in the handler.
         */
        private val ANIMATION_DURATION = Duration.millis(125.0)
    }
}
