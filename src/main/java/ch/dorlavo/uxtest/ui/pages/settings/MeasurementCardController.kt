/*
 * Binds one measurement settings card to either AppSettings or BufferBloatSettings, choosing the
 * target by ui.measurementType for reads and by the "BufferBloat." key prefix for writes. init
 * fills the combo boxes and attaches listeners that pass each control's "settings-preference" key
 * to updateSettings, which sets one field and saves it through SettingsService. It then calls
 * updateLanguage, which relabels the card and restores every selection from the stored settings
 * through updateSelection. The ignorePreferenceChanges flag is raised around each updateLanguage
 * run so that this restoring does not write values back. Several listeners are kept in each
 * control's properties map under "listener" or "filter", which is how dispose detaches them and
 * reinit attaches them again; onChangePage checks the whole card and writes all fields in one
 * batch, skipping the write when nothing differs.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.selectIndex
import ch.dorlavo.library.desktop.core.ui.selectValue
import ch.dorlavo.library.desktop.core.ui.selectedIndex
import ch.dorlavo.library.desktop.core.ui.selectedItem
import ch.dorlavo.library.desktop.core.ui.update
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.execFx
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.performanceapplet.fx.model.json.CookieSettingsRoot
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.utils.Constants

import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.css.PseudoClass
import javafx.event.EventHandler
import javafx.geometry.Bounds
import javafx.scene.control.TextFormatter
import javafx.scene.control.Toggle
import javafx.scene.input.KeyEvent
import javafx.util.StringConverter

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Reinitializable supplies the dispose/reinit pair and OnChangePage supplies the onChangePage
 * gate; the injected dependencies below are Koin inject delegates, resolved on first access.
 */
internal class MeasurementCardController(ui: MeasurementCard) : UIController<MeasurementCard>(ui), Reinitializable, OnChangePage, KoinComponent {
    companion object {
        /**
         * One pseudo-class instance is shared by all cards; it is switched on tfMultiDuration and
         * tfMultiInterval by updateMultiTextFieldStates and by the key filter whenever the
         * interval:duration pair fails validation.
         */
        @JvmStatic
        private val invalid: PseudoClass = PseudoClass.getPseudoClass("invalid")
    }

    private val logger by lazy { createLogger(this) }

    /**
     * These are the live settings objects that updateSettings, onChangePage and applyDefaults
     * change in place; the getS* readers pick between them by ui.measurementType.
     */
    private val appSettings: AppSettings by inject()
    private val bufferbloatSettings: BufferBloatSettings by inject()
    private val resource: Resource by inject()
    private val settingsService: SettingsService by inject()
    private val internalSettings: InternalSettings by inject()
    private val settingsDialogs: SettingsDialogs by inject()
    /**
     * Mutes writes around updateLanguage because that method clears each combo box and selects it
     * again, and every one of those changes would otherwise reach updateSettings.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        ignorePreferenceChanges = true
        updateLanguage()
        ignorePreferenceChanges = false
    }
    /**
     * Kept as a field so onLayoutBoundsChange can remove this exact instance after its first run
     * with a non-zero width.
     */
    private val layoutBoundsChangeListener = ChangeListener<Bounds> { _, _, n -> onLayoutBoundsChange(n) }

    /**
     * While true, updateSettings drops every change event. It is set around every
     * updateLanguage call, whose clearing and restoring of selections would otherwise
     * write each intermediate value back.
     */
    private var ignorePreferenceChanges: Boolean = false
    /**
     * Set only for PERFORMANCE cards, so it stays null on BUFFER_BLOAT cards; dispose therefore
     * unsubscribes with safe calls.
     */
    private var autostartSub: Subscription? = null
    private var tlsSub: Subscription? = null


    @Suppress("UNUSED")
    fun showHelpMeasurement() {
        // The analytics event is sent before the dialog is created, and the dialog is chosen by
        // this card's measurement type.
        AnalyticsService.APP_SETTINGS_HELP_PERFORMANCE.send()
        settingsDialogs.createHelpMeasurementDialog(ui.measurementType)
    }

    /**
     * Everything runs inside one execFx block. Item lists are filled before any listener is
     * attached and before updateLanguage restores selections, so the restore has items to choose
     * from and filling the lists does not trigger writes.
     */
    fun init() {
        execFx {
            ui.comboBoxStreamsDown.update(FXCollections.observableArrayList(internalSettings.downloadStreamsList))
            ui.comboBoxStreamsUp.update(FXCollections.observableArrayList(internalSettings.uploadStreamsList))

            // Only PERFORMANCE cards use the buffer size and duration boxes; BUFFER_BLOAT cards
            // use the ping type and ping interval boxes further down.
            if (MeasurementType.PERFORMANCE == ui.measurementType) {
                ui.comboBoxBufferSize.update(FXCollections.observableArrayList(internalSettings.bufferSizeStringList))
                ui.comboBoxDuration.update(FXCollections.observableArrayList(internalSettings.measurementDurationList))
            }

            // The multi combo lists the keys of a preset map, so a stored multi value can only be
            // selected when it equals one of those keys, which is the containsKey check in
            // updateSelection.
            when (ui.measurementType) {
                MeasurementType.PERFORMANCE -> ui.comboBoxMulti.update(FXCollections.observableArrayList(internalSettings.measurementMultiMap.keys))
                MeasurementType.BUFFER_BLOAT -> ui.comboBoxMulti.update(FXCollections.observableArrayList(internalSettings.measurementMultiBufferbloatMap.keys))
            }
            ui.comboBoxPingCount.update(FXCollections.observableArrayList(Constants.pingCountList))

            if(MeasurementType.BUFFER_BLOAT == ui.measurementType) {
                ui.comboBoxPingType.update(FXCollections.observableArrayList(Constants.bufferBloatTypes))
                ui.comboBoxPingInterval.update(FXCollections.observableArrayList(Constants.pingIntervalList))
            }

            if (MeasurementType.PERFORMANCE == ui.measurementType) {
                val durationBox = ui.comboBoxDuration
                // The key is read from the box's properties each time the listener fires, so
                // "settings-preference" must already be set on the control; a missing entry makes
                // the String cast throw.
                val listener = ChangeListener<Int> { _, _, _ ->
                    updateSettings(durationBox.properties["settings-preference"] as String)
                }
                durationBox.selectionModel.selectedItemProperty().addListener(listener)
                durationBox.properties["listener"] = listener
            }

            // Autostart and https switches
            subscribeSwitches()


            // Loops over a single group. The properties check stops a second guard listener from
            // being added if this block runs again while an entry is present.
            listOf(ui.toggleGroupMulti).forEach { toggleGroup ->
                @Suppress("UNCHECKED_CAST")
                var listener = toggleGroup.properties["listener"] as? ChangeListener<Toggle>
                if (listener == null) {
                    listener = ChangeListener { _, o, n ->
                        if (n == null)
                            // Keeps one toggle selected at all times. When the user clicks the
                            // selected toggle, n becomes null and the old toggle is selected
                            // again. That reselection fires this listener once more with a
                            // non-null n, and that second call writes the setting.
                            toggleGroup.selectToggle(o)

                        if (n != null)
                            // Each toggle carries its own preference key, so the written key
                            // depends on the toggle that became selected.
                            updateSettings(n.properties["settings-preference"] as String)

                    }
                    toggleGroup.properties["listener"] = listener
                    toggleGroup.selectedToggleProperty().addListener(listener)
                }
            }

            // Shows the preset combo only in Default mode and moves the value between the two
            // editing forms when the mode changes.
            val multiTypeListener = ChangeListener<Toggle> { _, _, n ->
                ui.comboBoxMulti.isVisible = n === ui.toggleMultiDefault

                // Default mode builds "interval:duration" from the text fields. If that text is a
                // preset key, that preset is selected; otherwise the type's default preset string
                // is selected. For example, text fields 10 and 60 select "10:60" only if the map
                // has that key.
                if (ui.toggleMultiDefault === n) {
                    val multiValue = getCustomMulti()
                    val mapS: Map<String, *> = when (ui.measurementType) {
                        MeasurementType.PERFORMANCE -> internalSettings.measurementMultiMap
                        MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiBufferbloatMap
                    }
                    if (!mapS.containsKey(multiValue)) {
                        selectValue(ui.comboBoxMulti,
                            when (ui.measurementType) {
                                MeasurementType.PERFORMANCE -> internalSettings.measurementMultiDefaultString
                                MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiDefaultBufferbloatString
                            }
                        )
                    } else {
                        selectValue(ui.comboBoxMulti, multiValue)
                    }
                }
                else if (ui.toggleMultiCustom === n) {
                    // Custom mode starts from the preset shown in the combo, copying its two
                    // halves into the text fields so editing begins from the last preset.
                    ui.comboBoxMulti.value?.apply {
                        if (this.isNotEmpty()) {
                            // A limit of 0 means no limit. A value without a colon gives one part
                            // and a value with two colons gives three, and both are skipped by the
                            // size check.
                            val splittedMultiValue: List<String> = Regex("[:]").split(this, 0)
                            if (splittedMultiValue.size == 2) {
                                ui.tfMultiInterval.text = splittedMultiValue[0]
                                ui.tfMultiDuration.text = splittedMultiValue[1]
                                updateMultiTextFieldStates(splittedMultiValue)
                            }
                        }
                    }
                }


            }
            ui.toggleGroupMulti.selectedToggleProperty().addListener(multiTypeListener)
            ui.toggleGroupMulti.properties["listener"] = multiTypeListener

            // Both custom multi fields get the same integer-only formatter and the same key
            // filter.
            val fields = listOf(ui.tfMultiDuration, ui.tfMultiInterval)
            fields.forEach { tf ->
                tf.textFormatter = TextFormatter(object : StringConverter<Long>() {
                    override fun toString(value: Long?): String = value?.toString() ?: ""
                    override fun fromString(string: String?): Long? = string?.trim()?.toLongOrNull()
                }, 0L) { c ->
                    when {
                        // Empty text is always accepted, so the user can clear a field; validation
                        // later reads an empty half as 0.
                        c.controlNewText.isEmpty() -> {
                            c
                        }
                        else -> {
                            // Grouping is off and the whole text must be consumed. "12" passes,
                            // while "12a" stops parsing at index 2 of 3 and "1,000" stops at the
                            // comma, so the filter returns null and the edit is discarded.
                            val parsePosition = ParsePosition(0)
                            val obj: Any? = NumberFormat.getIntegerInstance().apply { isGroupingUsed = false }.parse(c.controlNewText, parsePosition)

                            if (obj == null || parsePosition.index < c.controlNewText.length) {
                                null
                            } else {
                                c
                            }
                        }
                    }
                }

                // this filter will update the preferences only if the set min value is smaller than the max value
                val filter = EventHandler<KeyEvent> {
                    // Validity covers the pair from both fields, so both are marked together
                    // whichever field was typed in. The preference key comes from the field that
                    // received the key release, and nothing is written while the pair is invalid.
                    val validMulti = isValidCustomMulti()
                    ui.tfMultiDuration.pseudoClassStateChanged(invalid, !validMulti)
                    ui.tfMultiInterval.pseudoClassStateChanged(invalid, !validMulti)
                    if (validMulti)
                        updateSettings(tf.properties["settings-preference"] as String)
                }

                // Registered on KEY_RELEASED, so the check runs after the formatter has already
                // accepted or rejected the keystroke.
                tf.addEventFilter(KeyEvent.KEY_RELEASED, filter)
                tf.properties["filter"] = filter
            }

            // n is null while a selection is cleared, for example by updateLanguage, so the
            // listener returns before splitting.
            val multiSelectionListener = ChangeListener<String> { _, _, n ->
                if (n == null) return@ChangeListener
                val splittedMultiValue: List<String> = n.split(":".toRegex(), 0)
                if (splittedMultiValue.size == 2) {
                    ui.tfMultiInterval.text = splittedMultiValue[0]
                    ui.tfMultiDuration.text = splittedMultiValue[1]
                    updateMultiTextFieldStates(splittedMultiValue)
                }
                // The write happens even when the preset does not split into two parts, in which
                // case the text fields keep their old text.
                updateSettings(ui.comboBoxMulti.properties["settings-preference"] as String)
            }
            ui.comboBoxMulti.selectionModel.selectedItemProperty().addListener(multiSelectionListener)
            ui.comboBoxMulti.properties["listener"] = multiSelectionListener

            // The streams, buffer size, ping type, ping count and ping interval listeners below
            // ignore the old and new values. Each only triggers a write under the box's own key,
            // and updateSettings reads the selection back through the get* helpers.
            val streamsDownBox = ui.comboBoxStreamsDown
            val listenerD = ChangeListener<Int> { _, _, _ ->
                updateSettings(streamsDownBox.properties["settings-preference"] as String)
            }
            streamsDownBox.selectionModel.selectedItemProperty().addListener(listenerD)
            streamsDownBox.properties["listener"] = listenerD

            val streams = ui.comboBoxStreamsUp
            val listener = ChangeListener<Int> { _, _, _ ->
                updateSettings(streams.properties["settings-preference"] as String)
            }
            streams.selectionModel.selectedItemProperty().addListener(listener)
            streams.properties["listener"] = listener


            // The buffer size box shows strings but its listener does not read them; getBufferSize
            // maps the selected index into bufferSizeList.
            if (MeasurementType.PERFORMANCE == ui.measurementType) {
                val bufferSizeBox = ui.comboBoxBufferSize
                val listenerB = ChangeListener<String> { _, _, _ ->
                    updateSettings(bufferSizeBox.properties["settings-preference"] as String)
                }
                bufferSizeBox.selectionModel.selectedItemProperty().addListener(listenerB)
                bufferSizeBox.properties["listener"] = listenerB
            }

            // Ping type and ping interval exist only on BUFFER_BLOAT cards, matching the lists
            // filled at the top of init.
            if (MeasurementType.BUFFER_BLOAT == ui.measurementType) {
                val pingTypeBox = ui.comboBoxPingType
                val listenerB = ChangeListener<String> { _, _, _ ->
                    updateSettings(pingTypeBox.properties["settings-preference"] as String)
                }
                pingTypeBox.selectionModel.selectedItemProperty().addListener(listenerB)
                pingTypeBox.properties["listener"] = listenerB
            }

            val pingCountBox = ui.comboBoxPingCount
            val listenerP = ChangeListener<Int> { _, _, _ ->
                updateSettings(pingCountBox.properties["settings-preference"] as String)
            }
            pingCountBox.selectionModel.selectedItemProperty().addListener(listenerP)
            pingCountBox.properties["listener"] = listenerP

            if (MeasurementType.BUFFER_BLOAT == ui.measurementType) {
                val pingIntervalBox = ui.comboBoxPingInterval
                val listenerpI = ChangeListener<Int> { _, _, _ ->
                    updateSettings(pingIntervalBox.properties["settings-preference"] as String)
                }
                pingIntervalBox.selectionModel.selectedItemProperty().addListener(listenerpI)
                pingIntervalBox.properties["listener"] = listenerpI
            }

            // The flag goes up before the locale listener is added and before updateLanguage runs,
            // because clearing and restoring selections fires every listener attached above.
            this.ignorePreferenceChanges = true
            resource.localeProperty().addListener(languageListener)
            updateLanguage()
            this.ignorePreferenceChanges = false

            // The bounds listener is attached last, after selections are restored, and removes
            // itself on its first non-zero width.
            ui.cardPane.card.layoutBoundsProperty().addListener(layoutBoundsChangeListener)
        }
    }

    /**
     * Undoes the locale listener, both switch subscriptions and the multi group, multi text field
     * and multi combo hooks. The listeners on the streams, buffer size, duration and ping combo
     * boxes are not touched here, and reinit does not add them again.
     */
    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)

        // autostartSub is null on BUFFER_BLOAT cards, so the safe call skips it there.
        autostartSub?.unsubscribe()
        tlsSub?.unsubscribe()

        // Like the block after it, this reads toggleGroupMulti.properties["listener"], which init
        // last set to multiTypeListener.
        listOf(ui.toggleGroupMulti).forEach { toggleGroup ->
            @Suppress("UNCHECKED_CAST")
            (toggleGroup.properties["listener"] as? ChangeListener<Toggle>)?.apply {
                toggleGroup.selectedToggleProperty().removeListener(this)
            }
        }


        @Suppress("UNCHECKED_CAST")
        (ui.toggleGroupMulti.properties["listener"] as? ChangeListener<Toggle>)?.apply {
            ui.toggleGroupMulti.selectedToggleProperty().removeListener(this)
        }


        // Looks up each filter under the same "filter" key that init stored, so removal gets back
        // the exact handler instance.
        val fields = listOf(ui.tfMultiDuration, ui.tfMultiInterval)
        fields.forEach { tf ->

            @Suppress("UNCHECKED_CAST")
            (tf.properties["filter"] as? EventHandler<KeyEvent>)?.apply {
                tf.removeEventFilter(KeyEvent.KEY_RELEASED, this)
            }
        }

        // After this, preset selections no longer copy values into the text fields until reinit
        // adds the listener back.
        @Suppress("UNCHECKED_CAST")
        (ui.comboBoxMulti.properties["listener"] as? ChangeListener<String>)?.apply {
            ui.comboBoxMulti.selectionModel.selectedItemProperty().removeListener(this)
        }
    }

    /** Subscribes the autostart and TLS switches; dispose unsubscribes them, so reinit calls this again. */
    private fun subscribeSwitches() {
        // Autostart exists only on PERFORMANCE cards. Its tooltip key ends in "on" only when n is
        // exactly true, so a null value shows the "off" text.
        if (ui.measurementType == MeasurementType.PERFORMANCE)
            autostartSub = subscribeCompat(ui.autostartSwitch.selectedProperty) { _, n ->
                updateSettings("settings.autostart")
                val tooltipText = translate("dialog.settings.label.autostart.${if (n == true) "on" else "off"}", resource)
                ui.autostartSwitch.installTooltip(tooltipText)
            }
        // The same switch writes to a different key per card type, and it also refreshes the
        // protocol value label together with its tooltip.
        tlsSub = subscribeCompat(ui.tlsSwitch.selectedProperty) { _, n ->
            when (ui.measurementType) {
                MeasurementType.PERFORMANCE -> updateSettings("settings.https")
                MeasurementType.BUFFER_BLOAT -> updateSettings("BufferBloat.useTls")
            }
            val tooltipText = translate("dialog.settings.label.useTls.${if (n == true) "yes" else "no"}", resource)
            ui.tlsSwitch.installTooltip(tooltipText)
            ui.labelLayer8ProtocolValue.updateText(resource, "dialog.settings.label.https.${if (n == true) "on" else "off"}")
        }
    }

    /**
     * Mirrors dispose. The switches are subscribed again and the locale listener is added back
     * before the muted updateLanguage, and the multi combo items are refilled from the current
     * preset maps before the stored group, field and combo hooks are attached again.
     */
    override fun reinit() {
        // dispose unsubscribed both switches, so new subscriptions are needed; the old
        // Subscription fields are overwritten.
        subscribeSwitches()

        this.ignorePreferenceChanges = true
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
        this.ignorePreferenceChanges = false

        when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> ui.comboBoxMulti.update(FXCollections.observableArrayList(internalSettings.measurementMultiMap.keys))
            MeasurementType.BUFFER_BLOAT -> ui.comboBoxMulti.update(FXCollections.observableArrayList(internalSettings.measurementMultiBufferbloatMap.keys))
        }

        // Attaches whatever the group's "listener" entry holds, which is the instance dispose
        // removed.
        listOf(ui.toggleGroupMulti).forEach { toggleGroup ->
            @Suppress("UNCHECKED_CAST")
            (toggleGroup.properties["listener"] as? ChangeListener<Toggle>)?.apply {
                toggleGroup.selectedToggleProperty().addListener(this)
            }
        }

        @Suppress("UNCHECKED_CAST")
        (ui.toggleGroupMulti.properties["listener"] as? ChangeListener<Toggle>)?.apply {
            ui.toggleGroupMulti.selectedToggleProperty().addListener(this)
        }

        // Adds back the same filter instances that dispose removed, so key releases validate and
        // write again.
        val fields = listOf(ui.tfMultiDuration, ui.tfMultiInterval)
        fields.forEach { tf ->

            @Suppress("UNCHECKED_CAST")
            (tf.properties["filter"] as? EventHandler<KeyEvent>)?.apply {
                tf.addEventFilter(KeyEvent.KEY_RELEASED, this)
            }
        }

        @Suppress("UNCHECKED_CAST")
        (ui.comboBoxMulti.properties["listener"] as? ChangeListener<String>)?.apply {
            ui.comboBoxMulti.selectionModel.selectedItemProperty().addListener(this)
        }
    }

    /**
     * Callers must raise ignorePreferenceChanges around this method; it does not set the flag
     * itself. The steps are: set texts and tooltips, reload the internal settings, clear every
     * combo selection, then restore all selections through updateSelection.
     */
    private fun updateLanguage() {
        // The title joins the translated tab name and the translated card title with ": ".
        ui.cardTitle.text = translate(when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> "settings.tabs.performance"
            MeasurementType.BUFFER_BLOAT -> "settings.tabs.bufferBloat"
        }, resource) + ": " + translate("dialog.settings.label.title", resource)
        ui.cardPane.icon.graphic.installTooltip(translate("generic.showHelp.tooltip", resource))

        // Runs before the lists below are read, so the buffer size items rebuilt further down come
        // from the reloaded data.
        InternalSettings.reload()

        ui.labelTcpSettings.updateText(resource, "dialog.settings.label.tcp")

        ui.labelStreamsDown.updateText(resource, "dialog.settings.label.streams.down", "dialog.settings.label.streams.down.tooltip", FXSize(max = 300))
        ui.comboBoxStreamsDown.updateTooltip(resource, "dialog.settings.label.streams.down.tooltip", FXSize(max = 300))
        ui.labelStreamsUp.updateText(resource, "dialog.settings.label.streams.up", "dialog.settings.label.streams.up.tooltip", FXSize(max = 300))
        ui.comboBoxStreamsUp.updateTooltip(resource, "dialog.settings.label.streams.up.tooltip", FXSize(max = 300))

        ui.labelMulti.updateText(resource, "dialog.settings.label.multi", "dialog.settings.label.multi.tooltip", FXSize(max = 300))
        ui.labelPingCount.updateText(resource, "dialog.settings.label.pingCount", "dialog.settings.label.pingCount.tooltip", FXSize(max = 300))
        ui.comboBoxPingCount.updateTooltip(resource, "dialog.settings.label.pingCount.tooltip", FXSize(max = 300))

        ui.toggleMultiDefault.updateText(resource, "dialog.settings.label.multi-mode.default", "dialog.settings.label.multi-mode.default.tooltip", FXSize(max = 300))
        ui.toggleMultiCustom.updateText(resource, "dialog.settings.label.multi-mode.custom", "dialog.settings.label.multi-mode.custom.tooltip", FXSize(max = 300))
        ui.comboBoxMulti.updateTooltip(resource, "dialog.settings.label.multi.tooltip", FXSize(max = 300))

        ui.labelMultiDuration.updateText(resource, "dialog.settings.label.multi.duration", "dialog.settings.label.multi.duration.tooltip", FXSize(max = 300))
        ui.tfMultiDuration.updateTooltip(resource, "dialog.settings.label.multi.duration.tooltip", FXSize(max = 300))

        ui.labelMultiInterval.updateText(resource, "dialog.settings.label.multi.interval", "dialog.settings.label.multi.interval.tooltip", FXSize(max = 300))
        ui.tfMultiInterval.updateTooltip(resource, "dialog.settings.label.multi.interval.tooltip", FXSize(max = 300))

        ui.labelUseTlsToggle.updateText(resource, "dialog.settings.label.useTls", "dialog.settings.label.https.tooltip", FXSize(max = 300))
        // The tooltip follows the switch's current state, not the stored setting; updateSelection
        // sets the switch afterwards.
        ui.tlsSwitch.installTooltip(translate("dialog.settings.label.useTls.${if (ui.tlsSwitch.isSelected) "yes" else "no"}", resource))

        ui.labelLayer8Protocol.updateText(resource,  "dialog.settings.label.https")
        // Reads the switch through getSUseTlsSelected, so it shows the control's state at this
        // moment.
        ui.labelLayer8ProtocolValue.updateText(resource, "dialog.settings.label.https.${if (getSUseTlsSelected()) "on" else "off"}")

        // clear the selections of the comboboxes; updateSelection() restores them below
        ui.comboBoxMulti.selectionModel.clearSelection()

        // Each cleared box fires its selection listener with writes muted; updateSelection then
        // selects values again.
        ui.comboBoxStreamsDown.selectionModel.clearSelection()
        ui.comboBoxStreamsUp.selectionModel.clearSelection()

        ui.comboBoxPingCount.selectionModel.clearSelection()

        // Each type clears and relabels only the boxes it owns, since the other type's boxes get
        // no items in init.
        when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> {
                // The buffer size items are replaced rather than only deselected, so the strings
                // match the freshly reloaded bufferSizeStringList.
                ui.comboBoxBufferSize.items.clear()
                ui.comboBoxBufferSize.items = FXCollections.observableArrayList(internalSettings.bufferSizeStringList)
                ui.labelBufferSize.updateText(resource, "dialog.settings.label.buffersize", "dialog.settings.label.buffersize.down.tooltip", FXSize(max = 300))
                ui.comboBoxBufferSize.updateTooltip(resource, "dialog.settings.label.buffersize.down.tooltip", FXSize(max = 300))
                ui.labelBufferSizeUp.updateText(resource, "dialog.settings.label.buffersize.up", "dialog.settings.label.buffersize.up.tooltip", FXSize(max = 300))
                ui.labelBufferSizeUpDefault.updateTooltip(resource, "dialog.settings.label.buffersize.up.tooltip", FXSize(max = 300))
                ui.labelDuration.updateText(resource, "dialog.settings.label.duration", "dialog.settings.label.duration.tooltip", FXSize(max = 300))
                ui.comboBoxDuration.updateTooltip(resource, "dialog.settings.label.duration.tooltip", FXSize(max = 300))
                ui.labelAutostartToggle.updateText(resource, "dialog.settings.label.autostart", "dialog.settings.label.autostart.tooltip", FXSize(max = 300))
                ui.autostartSwitch.installTooltip(translate("dialog.settings.label.autostart.${if (ui.autostartSwitch.isSelected) "on" else "off"}", resource))

                ui.comboBoxBufferSize.selectionModel.clearSelection()
                ui.comboBoxDuration.selectionModel.clearSelection()
            }
            MeasurementType.BUFFER_BLOAT -> {
                ui.labelPingType.updateText(resource, "settings.measurement.bufferBloat.pingType", "settings.measurement.bufferBloat.pingType.tooltip", FXSize(max = 300))
                ui.comboBoxPingType.updateTooltip(resource, "settings.measurement.bufferBloat.pingType.tooltip", FXSize(max = 300))
                ui.labelPingInterval.updateText(resource, "settings.measurement.bufferBloat.pingInterval", "settings.measurement.bufferBloat.pingInterval.tooltip", FXSize(max = 300))
                ui.comboBoxPingInterval.updateTooltip(resource, "settings.measurement.bufferBloat.pingInterval.tooltip", FXSize(max = 300))
                ui.comboBoxPingType.selectionModel.clearSelection()
                ui.comboBoxPingInterval.selectionModel.clearSelection()
            }
        }
        // Must run last, after every selection has been cleared, so the restored values replace
        // the cleared state.
        updateSelection()
    }

    /**
     * A null bound counts as width 0. The method does nothing until the card has a positive width;
     * after that it runs once and removes its own listener.
     */
    fun onLayoutBoundsChange(bound: Bounds?) {
        val layoutComplete = (bound?.width ?: 0.0) > 0

        if (layoutComplete) {
            // Builds the combo list for the card type. PERFORMANCE adds duration and buffer size,
            // and BUFFER_BLOAT adds ping type and ping interval.
            val nodes = mutableListOf(ui.comboBoxMulti, ui.comboBoxStreamsDown, ui.comboBoxStreamsUp, ui.comboBoxPingCount).also {
                it += when (ui.measurementType) {
                    MeasurementType.PERFORMANCE -> arrayOf(
                            ui.comboBoxDuration, ui.comboBoxBufferSize
                    )
                    MeasurementType.BUFFER_BLOAT -> arrayOf(
                            ui.comboBoxPingType, ui.comboBoxPingInterval
                    )
                }
            }

            // Focus is requested on each box in turn, so the last box in the list is the final one
            // asked.
            nodes.forEach {
                it.requestFocus()
            }

            // Removing the listener here limits the focus pass to the first layout with a width.
            ui.cardPane.card.layoutBoundsProperty().removeListener(layoutBoundsChangeListener)
        }
    }

    /**
     * Drops the event while muted. Otherwise it routes by key prefix, so "BufferBloat.type" goes
     * to the buffer bloat writer and any other key, such as "settings.down", to the performance
     * writer. Every call in this class uses the default test value, false.
     */
    private fun updateSettings(preference: String, test: Boolean = false) {
        if (ignorePreferenceChanges) {
            logger.traceLog(sup = { "Ignoring preference change: $preference" })
            return
        }
        // The prefix check is case sensitive and must match exactly the keys the buffer bloat
        // writer handles.
        if(!preference.startsWith("BufferBloat."))
            updatePerformanceSettings(preference, test)
        else
            updateBufferBloatSettings(preference, test)
    }

    private fun updatePerformanceSettings(preference: String, test: Boolean) {
        // With test set, the value goes into a new AppSettings and is only logged; otherwise it
        // goes into the injected object.
        val settings = if (test) AppSettings() else appSettings
        // Values are read back from the controls, not from the event. A key with no matching
        // branch assigns nothing but still reaches the save call below.
        when (preference) {
            "settings.multi.value" -> settings.multiValue = if (isCustomMulti()) getCustomMulti() else getMultiValue()
            "settings.multi-mode" -> settings.multiMode = getMultiMode()
            "settings.https" -> settings.useTls = getSUseTlsSelected()
            "settings.autostart" -> settings.autoStart = getAutostart()?.let { it == 1L } ?: false
            "settings.down" -> settings.streamsDown = getStreamsDown()?.toLong()
            "settings.up" -> settings.streamsUp = getStreamsUp()?.toLong()
            "settings.buffersize" -> settings.bufferSize = getBufferSize()?.toLong()
            "settings.duration" -> settings.duration = getDuration()?.toLong()
            "settings.pingCount" -> settings.pingCount = getPingCount()?.toLong()
        }
        if (test) {
            logger.debugLog(sup = { "Update Performance Setting: $preference" })
        } else {
            // Only the key is passed. The value has just been assigned on the injected
            // appSettings, and a false result is only logged.
            val saved = settingsService.savePerformanceSetting(preference)

            if (!saved) {
                logger.warnLog(sup = { "Could not save performance Setting: $preference" })
            }
        }
    }

    /**
     * Same pattern as updatePerformanceSettings, applied to BufferBloatSettings keys.
     */
    private fun updateBufferBloatSettings(preference: String, test: Boolean) {
        // In test mode a fresh BufferBloatSettings receives the value and is then discarded after
        // logging.
        val settings = if (test) BufferBloatSettings() else bufferbloatSettings
        when (preference) {
            "BufferBloat.multiValue" -> settings.multiValue = if (isCustomMulti()) getCustomMulti() else getMultiValue()
            "BufferBloat.multiMode" -> settings.multiMode = getMultiMode()
            "BufferBloat.useTls" -> settings.useTls = getSUseTlsSelected()
            "BufferBloat.type" -> settings.type = getPingType()
            "BufferBloat.streamsDown" -> settings.streamsDown = getStreamsDown()?.toLong()
            "BufferBloat.streamsUp" -> settings.streamsUp = getStreamsUp()?.toLong()
            "BufferBloat.pingCount" -> settings.pingCount = getPingCount()?.toLong()
            "BufferBloat.pingInterval" -> settings.pingInterval = getPingInterval()?.toLong()
        }
        if (test) {
            logger.debugLog(sup = { "Update BufferBloat Setting: $preference" })
        } else {
            // Only the key is passed, after the value has been set on the injected
            // bufferbloatSettings; a failed save only produces a warning.
            val saved = settingsService.saveBufferBloatSetting(preference)

            if (!saved) {
                logger.warnLog(sup = { "Could not save BufferBloat Setting: $preference" })
            }
        }
    }

    /**
     * The getS* readers return the stored value from the settings object for this card's type. The
     * get* helpers at the end read the controls instead.
     */
    private fun getSStreamsDown(): Long? {
        return when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> appSettings.streamsDown
            MeasurementType.BUFFER_BLOAT -> bufferbloatSettings.streamsDown
        }
    }

    private fun getSStreamsUp(): Long? {
        return when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> appSettings.streamsUp
            MeasurementType.BUFFER_BLOAT -> bufferbloatSettings.streamsUp
        }
    }


    private fun getSPingCount(): Long? {
        return when(ui.measurementType){
            MeasurementType.PERFORMANCE -> appSettings.pingCount
            MeasurementType.BUFFER_BLOAT -> bufferbloatSettings.pingCount
        }
    }

    /**
     * The fallback ping count comes from the DEFAULT instance of the matching settings class.
     */
    private fun getSPingCountDefault(): Long? {
        return when(ui.measurementType){
            MeasurementType.PERFORMANCE -> AppSettings.DEFAULT.pingCount
            MeasurementType.BUFFER_BLOAT -> BufferBloatSettings.DEFAULT.pingCount
        }
    }


    private fun getSMultiMode(): Long? {
        return when(ui.measurementType){
            MeasurementType.PERFORMANCE -> appSettings.multiMode
            MeasurementType.BUFFER_BLOAT -> bufferbloatSettings.multiMode
        }
    }

    private fun getSMultiValue (): String? {
        return when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> appSettings.multiValue
            MeasurementType.BUFFER_BLOAT -> bufferbloatSettings.multiValue
        }
    }

    private fun getSUseTls (): Boolean? {
        return when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> appSettings.useTls
            MeasurementType.BUFFER_BLOAT -> bufferbloatSettings.useTls
        }
    }

    /**
     * Despite its prefix, this reads the switch rather than stored settings, giving the same
     * result as isTlsEnabled.
     */
    private fun getSUseTlsSelected(): Boolean {
        return ui.tlsSwitch.isSelected
    }

    /**
     * Fills the controls from the stored settings; callers mute writes first, since every
     * selection fires the listeners set up in init.
     */
    fun updateSelection(){
        var def: Long?
        var intDef: Int?
        var defS: String?
        var list: List<Int>

        /**
         * Main Steps:
         * 1. Get current value
         * 2. Get standard value
         * 3. Get values from internalSettings
         * 4. Check if current value is in the list, if not set to null to show that a problem occurred
         * 5. Check if current value is null or not -> if not, select item in ComboBox
         */
        def = getSStreamsDown()
        // For streams, a stored value missing from the list falls back to the internal default.
        // For example, a stored down value not present in downloadStreamsList selects
        // downloadStreamsDefault.
        intDef = internalSettings.downloadStreamsDefault
        list = internalSettings.downloadStreamsList
        if (def != null && !list.contains(def.toInt())) {
            def = null
        }
        // Stored values are Long and list entries are Int, so they are compared and selected after
        // toInt.
        selectValue(ui.comboBoxStreamsDown, if (def != null) def.toInt() else intDef)

        def = getSStreamsUp()
        intDef = internalSettings.uploadStreamsDefault
        list = internalSettings.uploadStreamsList
        if (def != null && !list.contains(def.toInt())) {
            def = null
        }
        selectValue(ui.comboBoxStreamsUp, if (def != null) def.toInt() else intDef)

        def = getSPingCount()
        intDef = getSPingCountDefault()?.toInt()
        list = Constants.pingCountList
        if (def != null && !list.contains(def.toInt())) {
            def = null
        }
        // Selection is skipped only when both the stored and default ping counts are null, which
        // leaves the box cleared.
        if(def != null || intDef != null)
            selectValue(ui.comboBoxPingCount, if (def != null) def.toInt() else intDef)

        val multiModeDef = getSMultiMode()
        if (multiModeDef != null) {
            // 0 selects Default and any other non-null code selects Custom; null keeps the current
            // toggle. When the toggle changes, multiTypeListener runs now and still sees the text
            // fields' previous text.
            ui.toggleGroupMulti.selectToggle(if (multiModeDef == 0L) ui.toggleMultiDefault else ui.toggleMultiCustom)
        }

        // The preset combo is selected only when the stored value is a preset key. The text fields
        // get the raw stored value either way, so a custom pair such as "7:45" survives in the
        // fields.
        val sMultiValue = getSMultiValue()
        var multiValue = sMultiValue
        defS = when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> internalSettings.measurementMultiDefaultString
            MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiDefaultBufferbloatString
        }
        val mapS: Map<String, *> = when (ui.measurementType) {
            MeasurementType.PERFORMANCE -> internalSettings.measurementMultiMap
            MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiBufferbloatMap
        }
        if (multiValue != null && !mapS.containsKey(multiValue)) {
            multiValue = null
        }
        if (multiValue != null) {
            selectValue(ui.comboBoxMulti, multiValue)
        }
        // Falls back to the type's default preset string when nothing is stored; the non-null
        // assertion throws if that is null too.
        val splittedMultiValue: List<String> = Regex("[:]").split((sMultiValue ?: defS)!!, 0)
        if (splittedMultiValue.size == 2) {
            ui.tfMultiInterval.text = splittedMultiValue[0]
            ui.tfMultiDuration.text = splittedMultiValue[1]
            updateMultiTextFieldStates(splittedMultiValue)
        }

        // A null stored value turns the switch off.
        val useTlsDef: Boolean = getSUseTls() ?: false
        ui.tlsSwitch.isSelected = useTlsDef
        if (MeasurementType.PERFORMANCE == ui.measurementType) {
            // Unlike streams, buffer size, duration and ping interval get no fallback: an invalid
            // or missing stored value leaves the box cleared from updateLanguage.
            def = appSettings.bufferSize
            intDef = internalSettings.bufferSizeDefault
            list = internalSettings.bufferSizeList
            if (def != null && !list.contains(def.toInt())) {
                def = null
            }
            if (def != null)
                // The box shows bufferSizeStringList while stored values come from bufferSizeList,
                // so index i in one is taken to be item i in the other; getBufferSize uses the
                // same mapping in reverse.
                selectIndex(ui.comboBoxBufferSize, internalSettings.bufferSizeList.indexOf(def.toInt()))

            // The upload label always shows the first buffer size string, whatever is stored.
            ui.labelBufferSizeUpDefault.text = internalSettings.bufferSizeStringList[0]

            def = appSettings.duration
            intDef = internalSettings.measurementDurationDefault
            list = internalSettings.measurementDurationList
            if (def != null && !list.contains(def.toInt())) {
                def = null
            }
            // The box is filled from the same list, so the index found in list is also the box's
            // index.
            if (def != null) {
                val index = list.indexOf(def.toInt())
                ui.comboBoxDuration.selectionModel.clearAndSelect(index)
            }

            val autostart = appSettings.autoStart
            val autostartDef: Boolean = autostart ?: false
            ui.autostartSwitch.isSelected = autostartDef
        }
        else if(MeasurementType.BUFFER_BLOAT == ui.measurementType){
            // An unknown stored type is replaced by the DEFAULT type, unlike the numeric ping
            // interval.
            defS = bufferbloatSettings.type
            val intDefS = BufferBloatSettings.DEFAULT.type
            if (defS != null && !Constants.bufferBloatTypes.contains(defS)) {
                defS = null
            }
            selectValue(ui.comboBoxPingType, defS ?: intDefS)

            def = bufferbloatSettings.pingInterval
            intDef = BufferBloatSettings.DEFAULT.pingInterval?.toInt()
            list = Constants.pingIntervalList
            if (def != null && !list.contains(def.toInt())) {
                def = null
            }
            // Like buffer size, this selects only a stored value that is valid; otherwise the box
            // stays cleared.
            if (def != null) {
                selectIndex(ui.comboBoxPingInterval, list.indexOf(def.toInt()))
            }
        }
    }

    /**
     * Needs at least two parts, which every caller checks first. A non-numeric part makes toLong
     * throw, so only "number:number" or empty halves are safe.
     */
    private fun updateMultiTextFieldStates(splittedMultiValue: List<String>) {
        // An empty half counts as 0. "10:5" is invalid because 10 > 5, and "0:60" is valid on a
        // PERFORMANCE card but invalid on a BUFFER_BLOAT card, where the interval must be at least
        // 2.
        val i: Long = if (splittedMultiValue[0].isEmpty()) 0 else splittedMultiValue[0].toLong()
        val d: Long = if (splittedMultiValue[1].isEmpty()) 0 else splittedMultiValue[1].toLong()
        // interval > duration-> error
        ui.tfMultiDuration.pseudoClassStateChanged(invalid, d <= 0 || (i > d) || (ui.measurementType == MeasurementType.BUFFER_BLOAT && i < 2) ) // if duration <= 0 no duration is selected (== 0)
        // Both fields get the same state, because each rule involves both numbers.
        ui.tfMultiInterval.pseudoClassStateChanged(invalid, d <= 0 || (i > d) || (ui.measurementType == MeasurementType.BUFFER_BLOAT && i < 2) )
    }

    /**
     * Returns false when a required selection is missing or invalid; returns true either after
     * writing all values or when nothing changed.
     */
    override fun onChangePage(): Boolean {
        // Missing stream selections return false before any other check runs.
        val downloadNumStreams = getStreamsDown() ?: return false
        val uploadNumStreams = getStreamsUp() ?: return false

        val multiModeValue = getMultiMode()
        val pingCountValue = getPingCount()

        // The ping count must also be one of Constants.pingCountList, not just non-null.
        if (pingCountValue == null || !Constants.pingCountList.contains(pingCountValue))
            return false

        // A null mode is treated like Custom here, taking the text fields. isValidCustomMulti
        // checks the fields only when the Custom toggle itself is selected.
        val multiValue = if (multiModeValue == null || multiModeValue != 0L) getCustomMulti() else getMultiValue()
        val useTlsValue = isTlsEnabled()

        if (!isValidCustomMulti())
            return false

        when(ui.measurementType) {
            MeasurementType.PERFORMANCE -> {

                val bufferSizeValue = getBufferSize()
                val durationValue = getDuration() ?: return false
                val autostartValue = getAutostart()

                // Updating the preferences only when the data  is changed
                val newData = CookieSettingsRoot().also {
                    // The early return below relies on CookieSettingsRoot's equals comparing these
                    // fields.
                    it.downloadStreams = downloadNumStreams.toLong()
                    it.uploadStreams = uploadNumStreams.toLong()
                    it.buffersize = bufferSizeValue?.toLong()
                    it.duration = durationValue.toLong()
                    it.pingCount = pingCountValue.toLong()
                    it.multi = multiValue
                    it.multiMode = multiModeValue
                    it.autostart = autostartValue
                    it.httpsEnabled = useTlsValue
                }

                // Built from the stored settings with the same fields, so only a real difference
                // leads to a write.
                val oldData = CookieSettingsRoot().also {
                    it.downloadStreams = appSettings.streamsDown
                    it.uploadStreams = appSettings.streamsUp
                    it.buffersize = appSettings.bufferSize
                    it.duration = appSettings.duration
                    it.pingCount = appSettings.pingCount
                    it.multi = appSettings.multiValue
                    it.multiMode = appSettings.multiMode
                    // Converts the stored Boolean into the 1L/0L form that getAutostart returns,
                    // so the two sides compare alike.
                    it.autostart = if (appSettings.autoStart == true) 1L else 0L
                    it.httpsEnabled = appSettings.useTls
                }

                // An unchanged card returns true without touching the settings or notifying
                // anyone.
                if (oldData == newData)
                    return true

                // All fields are set while notify is off, and then a single notifyListener(true)
                // reports them together.
                appSettings.notify = false //avoid callback on change
                appSettings.streamsDown = downloadNumStreams.toLong()
                appSettings.streamsUp = uploadNumStreams.toLong()
                // A missing buffer size selection compares as null above but is stored as 0 here.
                appSettings.bufferSize = bufferSizeValue?.toLong() ?: 0
                appSettings.duration = durationValue.toLong()
                appSettings.pingCount = pingCountValue.toLong()
                appSettings.multiValue = multiValue
                appSettings.multiMode = multiModeValue
                appSettings.autoStart = autostartValue == 1L
                appSettings.useTls = useTlsValue
                appSettings.notify = true
                appSettings.notifyListener(true)
            }
            MeasurementType.BUFFER_BLOAT ->{
                val typeValue = getPingType()
                // A null or empty ping type blocks leaving, as does a missing interval on the next
                // line.
                if (typeValue.isNullOrEmpty())
                    return false
                val pingInterval = getPingInterval() ?: return false

                // An interval below 200 is rejected even if it is in the list: 150 returns false
                // and 200 passes.
                if(pingInterval < 200)
                    return false

                // Updating the preferences only when the data  is changed
                val newData = CookieSettingsRoot().also {
                    it.downloadStreams = downloadNumStreams.toLong()
                    it.uploadStreams = uploadNumStreams.toLong()
                    it.pingType = typeValue
                    it.pingCount = pingCountValue.toLong()
                    it.pingInterval = pingInterval.toLong()
                    it.multi = multiValue
                    it.multiMode = multiModeValue
                    it.httpsEnabled = useTlsValue
                }

                val oldData = CookieSettingsRoot().also {
                    it.downloadStreams = bufferbloatSettings.streamsDown
                    it.uploadStreams = bufferbloatSettings.streamsUp
                    it.pingType = bufferbloatSettings.type
                    it.pingCount = bufferbloatSettings.pingCount
                    it.pingInterval = bufferbloatSettings.pingInterval
                    it.multi = bufferbloatSettings.multiValue
                    it.multiMode = bufferbloatSettings.multiMode
                    it.httpsEnabled = bufferbloatSettings.useTls
                }

                // Same comparison as for PERFORMANCE; equal data returns true with no write.
                if (oldData == newData)
                    return true

                // The buffer bloat fields are written in one batch, again with a single
                // notification at the end.
                bufferbloatSettings.notify = false //avoid callback on change
                bufferbloatSettings.type = typeValue
                bufferbloatSettings.streamsDown = downloadNumStreams.toLong()
                bufferbloatSettings.streamsUp = uploadNumStreams.toLong()
                bufferbloatSettings.pingCount = pingCountValue.toLong()
                bufferbloatSettings.pingInterval = pingInterval.toLong()
                bufferbloatSettings.multiValue = multiValue
                bufferbloatSettings.multiMode = multiModeValue
                bufferbloatSettings.useTls = useTlsValue
                bufferbloatSettings.notify = true
                bufferbloatSettings.notifyListener(true)
            }
        }
        return true
    }

    /**
     * Default mode always passes. Custom mode applies the rules of updateMultiTextFieldStates to
     * the live text fields.
     */
    private fun isValidCustomMulti(): Boolean {
        if (isCustomMulti()) {
            val customMultiValue = getCustomMulti()
            // getCustomMulti always gives exactly one colon, and the formatter allows only digits,
            // so there are two parts. Both fields empty gives ":", which splits into two empty
            // strings, so i = 0 and d = 0, which is invalid.
            val splittedMultiValue: List<String> = ":".toRegex().split(customMultiValue, 0)
            val i: Long = if (splittedMultiValue[0].isEmpty()) 0 else splittedMultiValue[0].toLong()
            val d: Long = if (splittedMultiValue[1].isEmpty()) 0 else splittedMultiValue[1].toLong()

            // interval > duration -> error
            if (d <= 0 || i > d || (ui.measurementType == MeasurementType.BUFFER_BLOAT && i < 2))
                // A failing pair makes onChangePage return false.
                return false
        }
        return true
    }


    /**
     * Copies DEFAULT values into the live settings with one notification at the end. Nothing here
     * saves; save() is a separate call.
     */
    fun applyDefaults(){
        when(ui.measurementType){
            MeasurementType.PERFORMANCE -> {
                appSettings.notify = false
                appSettings.streamsDown = AppSettings.DEFAULT.streamsDown
                appSettings.streamsUp = AppSettings.DEFAULT.streamsUp
                appSettings.bufferSize = AppSettings.DEFAULT.bufferSize
                appSettings.duration = AppSettings.DEFAULT.duration
                appSettings.pingCount = AppSettings.DEFAULT.pingCount
                appSettings.useTls = AppSettings.DEFAULT.useTls
                appSettings.useAutomaticServerSelection = AppSettings.DEFAULT.useAutomaticServerSelection
                appSettings.multiValue = AppSettings.DEFAULT.multiValue
                // PERFORMANCE sets multiMode to null rather than a DEFAULT value and also resets
                // useAutomaticServerSelection, which the buffer bloat branch has no counterpart
                // for.
                appSettings.multiMode = null
                appSettings.autoStart = AppSettings.DEFAULT.autoStart

                // notify is turned on again before notifyListener so the single callback goes out.
                appSettings.notify = true
                appSettings.notifyListener(true)
            }
            MeasurementType.BUFFER_BLOAT -> {
                bufferbloatSettings.notify = false
                bufferbloatSettings.type = BufferBloatSettings.DEFAULT.type
                bufferbloatSettings.streamsDown = BufferBloatSettings.DEFAULT.streamsDown
                bufferbloatSettings.streamsUp = BufferBloatSettings.DEFAULT.streamsUp
                bufferbloatSettings.pingCount = BufferBloatSettings.DEFAULT.pingCount
                bufferbloatSettings.pingInterval = BufferBloatSettings.DEFAULT.pingInterval
                bufferbloatSettings.multiValue = BufferBloatSettings.DEFAULT.multiValue
                bufferbloatSettings.multiMode = BufferBloatSettings.DEFAULT.multiMode
                bufferbloatSettings.useTls = BufferBloatSettings.DEFAULT.useTls
                bufferbloatSettings.notify = true
                bufferbloatSettings.notifyListener(true)
            }
        }
    }

    fun save(){
        // A failed save only logs a warning; nothing is retried or undone.
        if (!settingsService.saveSettings()) {
            logger.warn("The settings couldn't be stored to the database.")
        }
    }

    /**
     * Each getter returns null when nothing is selected. The casts assume the boxes hold Int or
     * String items as filled in init, and a different item type makes them throw.
     */
    private fun getStreamsDown() = selectedItem(ui.comboBoxStreamsDown) as Int?
    private fun getStreamsUp() = selectedItem(ui.comboBoxStreamsUp) as Int?
    private fun getBufferSize() = selectedIndex(ui.comboBoxBufferSize).takeIf { it > -1 }?.let { internalSettings.bufferSizeList[it] }
    private fun getDuration() = selectedItem(ui.comboBoxDuration) as Int?
    private fun getMultiValue() = selectedItem(ui.comboBoxMulti) as String?
    private fun getPingType() = selectedItem(ui.comboBoxPingType) as String?
    private fun getPingCount() = selectedItem(ui.comboBoxPingCount) as Int?
    private fun getPingInterval() = selectedItem(ui.comboBoxPingInterval) as Int?

    private fun getMultiMode(): Long? = when (ui.toggleGroupMulti.selectedToggle) {
        // Default maps to 0 and Custom to 1, the codes updateSelection reads back; no selected
        // toggle gives null.
        ui.toggleMultiDefault -> 0
        ui.toggleMultiCustom -> 1
        else -> null
    }

    /**
     * Compares by identity with the Custom toggle, so no selection counts as not custom.
     */
    private fun isCustomMulti(): Boolean = ui.toggleGroupMulti.selectedToggle === ui.toggleMultiCustom

    /**
     * The order is interval first: interval "10" and duration "60" give "10:60", and empty fields
     * give ":".
     */
    private fun getCustomMulti() = "%s:%s".format(ui.tfMultiInterval.text, ui.tfMultiDuration.text)

    /**
     * Typed as nullable but never null: it is 1L when the switch is on and 0L otherwise.
     */
    private fun getAutostart(): Long? = if (ui.autostartSwitch.isSelected) 1L else 0L
    private fun isTlsEnabled() = ui.tlsSwitch.isSelected
}
