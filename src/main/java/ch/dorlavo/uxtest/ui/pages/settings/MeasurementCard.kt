/*
 * Builds a JavaFX settings card for one measurement type, PERFORMANCE or BUFFER_BLOAT, and hands
 * its behaviour to a MeasurementCardController. The card is built once, on the first build() call,
 * through the root getter. That getter creates the card pane and fills a grid with label and
 * control rows, storing each node in an internal field. Most input controls are tagged with a
 * preference key in their properties map, and the keys differ by measurement type. The lifecycle,
 * selection, defaults and save calls all forward to the controller, which works on those stored
 * fields.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.measurement.MeasurementType.BUFFER_BLOAT
import ch.dorlavo.uxtest.measurement.MeasurementType.PERFORMANCE
import ch.dorlavo.uxtest.ui.animation.Switch
import ch.dorlavo.uxtest.ui.animation.switch
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

/**
 * Only rows that belong to the given measurement type are built, so fields such as
 * comboBoxDuration or comboBoxPingType stay unassigned for the other type, and reading them throws
 * UninitializedPropertyAccessException.
 */
class MeasurementCard(val measurementType: MeasurementType) : UIComponent<Any, Any>, Disposable, Reinitializable, OnChangePage {

    /**
     * The controller is created on first use and receives this card, so it can reach the internal
     * fields below; the help button lambda also reaches it only when clicked.
     */
    private val controller: MeasurementCardController by lazy { MeasurementCardController(this) }

    /**
     * Holds the built card node; it stays null until the root getter first runs.
     */
    private var shadowRoot: Pane? = null

    /**
     * These fields are assigned while buildSettings runs and are internal so the controller can
     * read and change the controls.
     */
    internal lateinit var cardPane: CardPane
    internal lateinit var cardTitle: Label
    internal lateinit var labelDuration: Label
    internal lateinit var comboBoxDuration: ComboBox<Int>
    internal lateinit var labelMulti: Label
    internal lateinit var toggleGroupMulti: ToggleGroup
    internal lateinit var toggleMultiDefault: ToggleButton
    internal lateinit var toggleMultiCustom: ToggleButton
    internal lateinit var comboBoxMulti: ComboBox<String>
    internal lateinit var labelMultiDuration: Label
    internal lateinit var tfMultiDuration: TextField
    internal lateinit var labelMultiInterval: Label
    internal lateinit var tfMultiInterval: TextField
    internal lateinit var labelAutostartToggle: Label
    internal lateinit var autostartSwitch: Switch
    internal lateinit var labelTcpSettings: Label
    internal lateinit var labelStreamsDown: Label
    internal lateinit var comboBoxStreamsDown: ComboBox<Int>
    internal lateinit var labelStreamsUp: Label
    internal lateinit var comboBoxStreamsUp: ComboBox<Int>
    internal lateinit var labelBufferSize: Label
    internal lateinit var comboBoxBufferSize: ComboBox<String>
    internal lateinit var labelBufferSizeUp: Label
    internal lateinit var labelBufferSizeUpDefault: Label
    internal lateinit var labelUseTlsToggle: Label
    internal lateinit var tlsSwitch: Switch
    internal lateinit var labelLayer8Protocol: Label
    internal lateinit var labelLayer8ProtocolValue: Label
    internal lateinit var labelPingType: Label
    internal lateinit var comboBoxPingType: ComboBox<String>
    internal lateinit var labelPingCount: Label
    internal lateinit var comboBoxPingCount: ComboBox<Int>
    internal lateinit var labelPingInterval: Label
    internal lateinit var comboBoxPingInterval: ComboBox<Int>

    /**
     * Set by init just before controller.init runs; build does not check it.
     */
    override var isInitiated = false

    /**
     * Returns the cached pane if one exists; otherwise it builds the whole card once and caches
     * it, so repeated build() calls return the same node.
     */
    private val root: Pane get() {
        var rootShadow = shadowRoot
        if(rootShadow == null) {
            rootShadow = createCardPane(
                "Measurement",
                icon = createHelpButton { controller.showHelpMeasurement() },
                collapsible = false,
                fillWidth = true) { title, _ ->
                (title.parent as Pane).applySize(height = FXSize(28, max = 28))
                cardTitle = title
                // The first grid column is held at 200, and that width is passed on so the row
                // labels wrap at it.
                cardContentGrid(FXSize(200.0, max = 200.0)) { widthCol0, _ ->
                    buildSettings(widthCol0)
                }
            }.let {
                // Keeps the CardPane wrapper for the controller and caches its inner card node as
                // the root.
                cardPane = it
                shadowRoot = it.card as Pane
                it.card as Pane
            }
        }
        return rootShadow
    }

    /**
     * r counts grid rows, so row numbers shift with the type. For PERFORMANCE: duration is row 0,
     * the multi toggles row 1, the multi combo row 2, the custom fields row 3, auto-start row 4,
     * the separator row 5 and TCP Settings row 6. For BUFFER_BLOAT the multi toggles start at row
     * 0 and TCP Settings lands on row 4. widthCol1 is always null here, because root passes only
     * widthCol0.
     */
    private fun GridPane.buildSettings(widthCol0: FXSize? = null, widthCol1: FXSize? = null) {
        var r = 0

        if(PERFORMANCE == measurementType) {
            labelDuration = Label("Duration").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
            HBox().run {
                children.add(ComboBox<Int>().apply {
                    comboBoxDuration = this
                    hgrow = Priority.ALWAYS
                    maxWidth = Double.MAX_VALUE
                    cellFactory = SettingsHelper.DurationCellFactory()
                    converter = SettingsHelper.DurationStringConverter()
                    // Tags the combo box with its preference key; only PERFORMANCE builds this
                    // row, so the key has no BufferBloat variant.
                    properties[PREFERENCE_KEY] = "settings.duration"
                })
                addRow(r++, labelDuration, this)
            }
        }

        labelMulti = Label("Multi Measurement").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
        HBox().run {
            // Both buttons share one preference key and differ only by their value, 0L for default
            // and 1L for custom; because they are in one group, selecting one deselects the other.
            toggleGroupMulti = togglegroup {
                toggleMultiDefault = togglebutton("Default Values") {
                    styleClass.add("left")
                    properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.multi-mode" else "BufferBloat.multiMode"
                    properties[PREFERENCE_VALUE] = 0L
                }
                toggleMultiCustom = togglebutton("Custom") {
                    styleClass.add("right")
                    properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.multi-mode" else "BufferBloat.multiMode"
                    properties[PREFERENCE_VALUE] = 1L
                }
            }
            addRow(r++, labelMulti, this)
        }

        // Placed in column 1 only, so it sits under the toggle buttons with an empty label cell.
        add(1, r++) {
            ComboBox<String>().apply {
                comboBoxMulti = this
                maxWidth = Double.MAX_VALUE
                // Binding managed to visible lets the hidden combo box give up its layout space,
                // so the custom fields below can take its place.
                managedProperty().bind(visibleProperty())
                cellFactory = SettingsHelper.MultiCellFactory(measurementType)
                converter = SettingsHelper.MultiStringConverter(measurementType)
                properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.multi.value" else "BufferBloat.multiValue"
            }
        }

        add(1, r++) {
            HBox().apply {
                maxWidth = Double.MAX_VALUE
                alignment = Pos.CENTER_LEFT
                managedProperty().bind(visibleProperty())
                // Shown only while comboBoxMulti is hidden, so only one of the two multi inputs is
                // visible at any time.
                visibleWhen(comboBoxMulti.visibleProperty().not())
                cardContentGrid(FXSize(150.0)) { widthCol0, _ ->
                    labelMultiDuration = Label("Duration in Minutes").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
                    // Both text fields carry the same preference key as comboBoxMulti.
                    tfMultiDuration = TextField().apply {
                        properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.multi.value" else "BufferBloat.multiValue"
                    }
                    addRow(0, labelMultiDuration, tfMultiDuration)
                    labelMultiInterval = Label("Interval in Minutes").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
                    tfMultiInterval = TextField().apply {
                        properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.multi.value" else "BufferBloat.multiValue"
                    }
                    addRow(1, labelMultiInterval, tfMultiInterval)
                }
            }
        }

        if(PERFORMANCE == measurementType) {
            labelAutostartToggle = Label("Auto-Start").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
            HBox().run {
                // No preference key is set on this switch here.
                autostartSwitch = switch()
                addRow(r++, labelAutostartToggle, this)
            }
        }

        // The separator spans both columns, starting at column 0.
        add(0, r++, 2) {
            cardContentSeparator
        }

        // Heading row with a single cell; the rows below are indented by 10 to group under it.
        labelTcpSettings = Label("TCP Settings").wrapping()
        addRow(r++, labelTcpSettings)

        labelStreamsDown = Label("Download Streams").apply {
            wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
            paddingLeft = 10.0
        }
        HBox().run {
            children.add(ComboBox<Int>().apply {
                comboBoxStreamsDown = this
                hgrow = Priority.ALWAYS
                maxWidth = Double.MAX_VALUE
                cellFactory = SettingsHelper.IntegerCellFactory()
                converter = SettingsHelper.IntegerStringConverter()
                properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.down" else "BufferBloat.streamsDown"
            })
            addRow(r++, labelStreamsDown, this)
        }

        labelStreamsUp = Label("Upload Streams").apply {
            wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
            paddingLeft = 10.0
        }
        HBox().run {
            children.add(ComboBox<Int>().apply {
                comboBoxStreamsUp = this
                hgrow = Priority.ALWAYS
                maxWidth = Double.MAX_VALUE
                cellFactory = SettingsHelper.IntegerCellFactory()
                converter = SettingsHelper.IntegerStringConverter()
                properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.up" else "BufferBloat.streamsUp"
            })
            addRow(r++, labelStreamsUp, this)
        }

        if(PERFORMANCE == measurementType) {
            labelBufferSize = Label("Download RWin").apply {
                wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
                paddingLeft = 10.0
            }
            // Kept in a val because the Upload RWin row binds its height to this box.
            val hboxBufferSize = HBox().apply {
                children.add(ComboBox<String>().apply {
                    comboBoxBufferSize = this
                    hgrow = Priority.ALWAYS
                    maxWidth = Double.MAX_VALUE
                    cellFactory = SettingsHelper.StringCellFactory()
                    converter = SettingsHelper.StringStringConverter()
                    properties[PREFERENCE_KEY] = "settings.buffersize"
                })
            }
            addRow(r++, labelBufferSize, hboxBufferSize)

            labelBufferSizeUp = Label("Upload RWin").apply {
                wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
                paddingLeft = 10.0
            }
            // keeps the upload row as high as the download combo box row
            HBox().run {
                minHeightProperty().bind(hboxBufferSize.heightProperty())
                maxHeightProperty().bind(hboxBufferSize.heightProperty())
                alignment = Pos.CENTER_LEFT
                paddingLeft = 10.0
                labelBufferSizeUpDefault = label("automatic") {
                    // widthCol1 is null at this point, since buildSettings is only ever given
                    // widthCol0.
                    wrapping(widthCol1, textAlignment = TextAlignment.LEFT)
                    hgrow = Priority.ALWAYS
                    // Hiding the "automatic" label also removes it from layout.
                    managedProperty().bind(visibleProperty())
                }
                addRow(r++, labelBufferSizeUp, this)
            }
        }

        labelUseTlsToggle = Label("Use TLS").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
        HBox().run {
            tlsSwitch = switch()
            addRow(r++, labelUseTlsToggle, this)
        }

        labelLayer8Protocol = Label("Protocol").wrapping(widthCol0, textAlignment = TextAlignment.LEFT).apply { paddingLeft = 10.0 }
        // Fixed text, not an input, so it carries no preference key.
        labelLayer8ProtocolValue = Label("HTTP(S)").wrapping(widthCol0, textAlignment = TextAlignment.LEFT).apply { paddingLeft = 10.0 }
        addRow(r++, labelLayer8Protocol, labelLayer8ProtocolValue)

        add(0, r++, 2) {
            cardContentSeparator
        }

        // Ping type and ping interval rows exist only for BUFFER_BLOAT; ping count is built for
        // both types.
        if(BUFFER_BLOAT == measurementType) {
            labelPingType = Label("Ping Type").apply {
                wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
            }
            HBox().run {
                children.add(ComboBox<String>().apply {
                    comboBoxPingType = this
                    hgrow = Priority.ALWAYS
                    maxWidth = Double.MAX_VALUE
                    cellFactory = SettingsHelper.StringCellFactory()
                    converter = SettingsHelper.StringStringConverter()
                    properties[PREFERENCE_KEY] = "BufferBloat.type"
                })
                addRow(r++, labelPingType, this)
            }
        }
        labelPingCount = Label("Number of Pings").apply {
            wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
        }
        HBox().run {
            children.add(ComboBox<Int>().apply {
                comboBoxPingCount = this
                hgrow = Priority.ALWAYS
                maxWidth = Double.MAX_VALUE
                cellFactory = SettingsHelper.IntegerCellFactory()
                converter = SettingsHelper.IntegerStringConverter()
                // The same combo box is stored under a different key for each type.
                properties[PREFERENCE_KEY] = if(PERFORMANCE == measurementType) "settings.pingCount" else "BufferBloat.pingCount"
            })
            addRow(r++, labelPingCount, this)
        }

        if(BUFFER_BLOAT == measurementType) {
            labelPingInterval = Label("Ping Interval").apply {
                wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
            }
            HBox().run {
                children.add(ComboBox<Int>().apply {
                    comboBoxPingInterval = this
                    hgrow = Priority.ALWAYS
                    maxWidth = Double.MAX_VALUE
                    cellFactory = SettingsHelper.IntegerCellFactory()
                    converter = SettingsHelper.IntegerStringConverter()
                    properties[PREFERENCE_KEY] = "BufferBloat.pingInterval"
                })
                addRow(r++, labelPingInterval, this)
            }
        }
    }

    /**
     * build does not depend on init, so the card can be built before the controller is
     * initialised.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override val initParam: Any? get() = null

    /**
     * Ignores param and returns the cached root, building it on the first call.
     */
    override fun build(param: Any?): Pane {
        return root
    }

    override val buildParam: Any? get() = null

    override fun dispose() {
        controller.dispose()
    }

    override fun reinit() {
        controller.reinit()
    }

    /**
     * Passes on the controller's answer unchanged.
     */
    override fun onChangePage(): Boolean {
        return controller.onChangePage()
    }

    /**
     * The controller does the work for this and the following calls.
     */
    fun updateSelection() = controller.updateSelection()

    fun applyDefaults() = controller.applyDefaults()

    fun save() {
        controller.save()
    }

    companion object {
        /**
         * Names of the entries in each control's properties map that hold the preference key, and
         * for the toggle buttons the value a toggle stands for.
         */
        const val PREFERENCE_KEY = "settings-preference"
        const val PREFERENCE_VALUE = "settings-preference-value"
    }

}
