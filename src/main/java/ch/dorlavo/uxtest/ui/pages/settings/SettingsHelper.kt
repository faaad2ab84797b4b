/*
 * Builds the JavaFX list cells and string converters behind the settings combo boxes, pulling
 * resources, settings and services from Koin. Every cell factory's updateItem first calls the
 * shared onUpdate extension, which tags a cell as first, in-between or last so CSS can style list
 * edges. The server cell draws everything through an HBox graphic: a name label, two reachability
 * icons that start as unknown and are updated from a background check, and an optional speed
 * label. Reachability results are cached on the server item so later renders reuse them. The
 * duration and multi factories and converters format values through resource format strings.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.speedtest.library.reachability.Reachability
import ch.dorlavo.uxtest.fx.ComboBoxListCellPseudoClasses
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.utils.SpeedFormatter
import ch.dorlavo.uxtest.utils.toLibraryServer
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.OverrunStyle
import javafx.scene.control.cell.ComboBoxListCell
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.util.Callback
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignH
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object SettingsHelper {

    /**
     * Sets the FIRST, IN_BETWEEN and LAST pseudo-classes by comparing the item with the list's
     * first and last items using equals. A one-item list gets FIRST and LAST but not IN_BETWEEN.
     * With duplicates such as [a, b, a], every cell holding a gets both FIRST and LAST. Empty
     * cells clear all three, so a reused cell does not keep stale edge styling.
     */
    fun <T> ListCell<T>.onUpdate(item: T?, empty: Boolean) {
        if (empty) {
            pseudoClassStateChanged(ComboBoxListCellPseudoClasses.FIRST, false)
            pseudoClassStateChanged(ComboBoxListCellPseudoClasses.IN_BETWEEN, false)
            pseudoClassStateChanged(ComboBoxListCellPseudoClasses.LAST, false)
        } else {
            listView.items.let { items ->
                val firstItem = items.firstOrNull()
                val lastItem = items.lastOrNull()

                pseudoClassStateChanged(ComboBoxListCellPseudoClasses.FIRST, firstItem == item)
                pseudoClassStateChanged(
                    ComboBoxListCellPseudoClasses.IN_BETWEEN,
                    firstItem != item && lastItem != item
                )
                pseudoClassStateChanged(ComboBoxListCellPseudoClasses.LAST, lastItem == item)
            }
        }
    }

    /**
     * HSI server list cell factory.
     */
    class HSIServerCellFactory : Callback<ListView<HSIServer>, ListCell<HSIServer>>, KoinComponent {
        private val resource by inject<Resource>()
        private val appSettings by inject<AppSettings>()
        /**
         * This is the app's own Reachability service that runs the checks, while the library
         * Reachability import only supplies the Result values compared below.
         */
        private val reachability by inject<ch.dorlavo.uxtest.services.Reachability>()

        /**
         * Returns a label that shows a help icon and the "unknown" tooltip at once, then runs op
         * in the background. If op returns null, the label stays unknown. Otherwise the icon and
         * tooltip switch to the ok or nok variant. With key "refSystem", the tooltip keys are
         * settings.serverList.reachability.refSystem.unknown, .ok and .nok.
         */
        private fun createReachabilityLabel(key: String, tooltip: (Label, String) -> Unit, op: () -> Boolean?): Label {
            val lbl = Label()

            lbl.apply {
                contentDisplay = ContentDisplay.GRAPHIC_ONLY
                graphic = createMaterialIcon(MaterialDesignH.HELP_CIRCLE, iconColor = Theming.colorItr)
            }

            val tooltipKey = "settings.serverList.reachability.$key"

            tooltip(lbl, "$tooltipKey.unknown")

            // op may block on network checks, so it runs on the IO dispatcher. Changes to the
            // label are sent back to the JavaFx dispatcher because scene nodes must be changed on
            // the FX thread.
            CoroutineScope(Dispatchers.IO).launch {
                op()?.also { reachable ->
                    launch(Dispatchers.JavaFx) {
                        lbl.apply {
                            graphic =
                                createMaterialIcon(
                                    if (reachable) MaterialDesignC.CHECK_CIRCLE else MaterialDesignC.CLOSE_CIRCLE,
                                    iconColor = if (reachable) Theming.colorSpeed else Theming.colorSecurity
                                )
                        }

                        tooltip(lbl, "$tooltipKey.${if (reachable) "ok" else "nok"}")
                    }
                }
            }

            return lbl
        }

        /**
         * Each call creates a new cell; the combo box reuses that cell for different items through
         * updateItem.
         */
        override fun call(param: ListView<HSIServer>?): ListCell<HSIServer> {
            return object : ComboBoxListCell<HSIServer>() {
                init {
                    // Re-rendering on theme change recomputes the text colours, which depend on
                    // Theming.isDarkTheme and are only set inside updateItem.
                    subscribeCompat(Theming.themeProperty) {
                        updateItem(item, emptyProperty().get())
                    }

                    prefWidth = 300.0
                }

                override fun updateItem(item: HSIServer?, empty: Boolean) {
                    super.updateItem(item, empty)

                    onUpdate(item, empty)

                    // A selected row gets white text on a darkened header colour. Other rows get
                    // text that is white or black by theme, on a transparent background.
                    style = when {
                        isSelected -> "-fx-text-fill: white; -fx-background-color: derive(-new-header-bar, -17%); -fx-font-weight: normal;"
                        else -> "-fx-text-fill: ${if (Theming.isDarkTheme) "white" else "black"}; -fx-background-color: transparent; -fx-font-weight: normal;"
                    }

                    if (empty) {
                        text = null
                        graphic = null
                    } else {
                        textOverrun = OverrunStyle.ELLIPSIS
                        // The raw serverSpeed is divided by 1E06 before formatting. For example,
                        // 250000000 becomes 250.0, and the string "250.0" goes to
                        // SpeedFormatter.getSpeedLabel and then into the format string.
                        val speed = item?.serverSpeed
                        val textFormat = if (item != null && speed != null) {
                            resource.getSafeString("settings.serverList.serverSpeed.format")
                                .format(SpeedFormatter.getSpeedLabel((speed / 1E06).toString()))
                        } else null

                        // The cell text is cleared because all visible content comes from the HBox
                        // graphic set below.
                        text = null
                        // The cell style is captured here because, inside the label builder, style
                        // refers to the label itself.
                        val parentStyle = style

                        graphic = HBox(5.0).apply {
                            label(item?.name ?: "") {
                                style = parentStyle
                                textOverrun = OverrunStyle.ELLIPSIS
                                // An unbounded maxWidth together with Hgrow ALWAYS lets the name
                                // take the leftover width and be cut with an ellipsis, which keeps
                                // the icons and speed label visible.
                                maxWidth = Double.MAX_VALUE
                                setHgrow(this, Priority.ALWAYS)
                                style =
                                    if (isSelected) {
                                        "-fx-text-fill: white; -fx-font-weight: bold;"
                                    } else {
                                        "-fx-text-fill: ${if (Theming.isDarkTheme) "white" else "black"}; -fx-font-weight: normal;"
                                    }
                            }

                            // The first icon shows the general reachability of the reference
                            // system. Its tooltip text is formatted with the server name, or "n/a"
                            // when there is no item.
                            children.add(createReachabilityLabel(
                                key = "refSystem",
                                tooltip = { lbl, txt -> lbl.tooltip = Tooltip(translate(txt, resource).format(item?.name ?: "n/a")) },
                                op = op@{
                                    // Cached result first, otherwise check once and cache it
                                    if (item != null) {
                                        // A cached result is used without a new check. Any result
                                        // other than SUCCESS is shown as not reachable.
                                        item.generalReachability?.also {
                                            return@op it == Reachability.Result.SUCCESS
                                        }
                                        // If the item cannot be converted to a library server,
                                        // nothing is checked and op returns null, so the icon
                                        // stays unknown. A result stored on the item here is
                                        // reused by later renders of that item.
                                        item.toLibraryServer()?.also { server ->
                                            val result = reachability.isReferenceSystemReachable(server)
                                            item.generalReachability = result
                                            return@op result == Reachability.Result.SUCCESS
                                        }
                                    }

                                    null
                                }
                            ))
                            children.add(createReachabilityLabel(
                                key = "refSystemPorts",
                                tooltip = { lbl, txt -> lbl.tooltip = Tooltip(translate(txt, resource).format(item?.name ?: "n/a")) },
                                op = op@{
                                    // Cached result first, otherwise check once and cache it
                                    if (item != null) {
                                        // The cached value is chosen by the current TLS setting. A
                                        // null useTls counts as non-TLS because of the == true
                                        // comparison.
                                        val cached =
                                            if (appSettings.useTls == true) item.tlsPortReachability else item.portReachability
                                        cached?.also {
                                            return@op it == Reachability.Result.SUCCESS
                                        }
                                        item.toLibraryServer()?.also { server ->
                                            val result = reachability.isReferenceSystemTestPortsReachable(server, appSettings.useTls == true)
                                            // The result is stored in the field for the mode that
                                            // was checked. After switching TLS mode, the other
                                            // field is still empty, so a new check runs for that
                                            // mode.
                                            if (appSettings.useTls == true) {
                                                item.tlsPortReachability = result
                                            } else {
                                                item.portReachability = result
                                            }
                                            return@op result == Reachability.Result.SUCCESS
                                        }
                                    }

                                    null
                                }
                            ))

                            // The speed label is added only when the server has a speed value.
                            textFormat?.also {
                                label(it) {
                                    style = parentStyle
                                    textOverrun = OverrunStyle.ELLIPSIS
                                    // The minimum width depends on the locale's language so the
                                    // translated speed text fits. Unlisted languages, or a null
                                    // locale, fall back to 150.
                                    minWidth = when (resource.locale?.language) {
                                        "de" -> 140.0
                                        "en" -> 150.0
                                        "fr" -> 175.0
                                        "it" -> 185.0
                                        else -> 150.0
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Integer list cell factory.
     */
    class IntegerCellFactory : Callback<ListView<Int>, ListCell<Int>> {
        override fun call(param: ListView<Int>?): ListCell<Int> {
            return object : ComboBoxListCell<Int>() {
                init {
                    prefWidth = 185.0
                }

                override fun updateItem(item: Int?, empty: Boolean) {
                    super.updateItem(item, empty)

                    onUpdate(item, empty)

                    if (empty) {
                        text = null
                    } else {
                        textOverrun = OverrunStyle.ELLIPSIS
                        // A non-empty cell with a null item shows an empty string.
                        text = item?.toString() ?: ""
                    }
                }
            }
        }
    }

    /**
     * Integer string converter.
     */
    class IntegerStringConverter : StringConverter<Int>() {
        override fun fromString(string: String?): Int {
            // A null string gives 0. Text that is not a whole number makes toInt throw
            // NumberFormatException.
            return string?.toInt() ?: 0
        }

        override fun toString(item: Int?): String {
            // A null item gives an empty string instead of "null".
            item?.also {
                return item.toString()
            }

            return ""
        }

    }

    /**
     * String string converter.
     */
    class StringStringConverter : StringConverter<String>() {
        /**
         * Passes strings through unchanged in both directions, including null.
         */
        override fun fromString(string: String?): String? {
            return string
        }

        override fun toString(item: String?): String? {
            return item
        }
    }

    /**
     * String list cell factory.
     */
    class StringCellFactory : Callback<ListView<String>, ListCell<String>> {
        override fun call(param: ListView<String>?): ListCell<String> {
            return object : ComboBoxListCell<String>() {
                init {
                    prefWidth = 185.0
                }

                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)

                    onUpdate(item, empty)

                    if (empty) {
                        text = null
                    } else {
                        textOverrun = OverrunStyle.ELLIPSIS
                        text = item ?: ""
                    }
                }
            }
        }
    }

    /**
     * Duration list cell factory.
     */
    class DurationCellFactory : Callback<ListView<Int>, ListCell<Int>>, KoinComponent {
        val resource by inject<Resource>()

        override fun call(param: ListView<Int>?): ListCell<Int> {
            return object : ComboBoxListCell<Int>() {
                init {
                    prefWidth = 185.0
                }

                override fun updateItem(item: Int?, empty: Boolean) {
                    super.updateItem(item, empty)

                    onUpdate(item, empty)

                    if (empty) {
                        text = null
                    } else {
                        textOverrun = OverrunStyle.ELLIPSIS
                        // The format string gets item times two, then item twice. For item 5 the
                        // arguments are 10, 5, 5. A null item gives 0, null, null.
                        text = resource.getSafeString("dialog.settings.cell.format").format(
                            ((item ?: 0) * 2),
                            item,
                            item
                        )
                    }
                }
            }
        }
    }

    /**
     * Duration string converter.
     */
    class DurationStringConverter : StringConverter<Int>(), KoinComponent {
        val resource by inject<Resource>()

        /**
         * Drops the last character and halves the number that remains. For example, "10x" becomes
         * "10" and then 5. A null string gives 0, and a remaining part that is not numeric throws
         * NumberFormatException.
         */
        override fun fromString(string: String?): Int {
            string?.also {
                val substring = string.substring(0, string.length - 1)
                return substring.toInt() / 2
            }

            return 0
        }

        /**
         * Uses the same resource key and arguments as the duration cell text, passed as
         * getSafeString arguments. A null item returns null.
         */
        override fun toString(item: Int?): String? {
            item?.let {
                return resource.getSafeString(
                    "dialog.settings.cell.format",
                    (item * 2),
                    item,
                    item
                )
            }

            return null
        }
    }

    /**
     * Multi list cell factory.
     */
    class MultiCellFactory(
        val measurementType: MeasurementType
    ) : Callback<ListView<String>, ListCell<String>>, KoinComponent {
        val resource by inject<Resource>()
        val internalSettings by inject<InternalSettings>()

        override fun call(param: ListView<String>?): ListCell<String> {
            return object : ComboBoxListCell<String>() {
                init {
                    prefWidth = 275.0
                }

                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)

                    onUpdate(item, empty)

                    if (empty) {
                        text = null
                    } else {
                        // Non-empty cells widen from 275 to 400 to fit the longer
                        // multi-measurement text.
                        prefWidth = 400.0
                        textOverrun = OverrunStyle.ELLIPSIS

                        // The when has no else branch, so it must cover every MeasurementType. A
                        // null item is looked up under the empty-string key.
                        val value = when (measurementType) {
                            MeasurementType.PERFORMANCE -> internalSettings.measurementMultiMap[item ?: ""]
                            MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiBufferbloatMap[item
                                ?: ""]
                        }

                        // Only two-element entries are formatted: the first element is a count and
                        // the second a total. Entry [3, 90]: 90 is at least 60, so the duration is
                        // 90 / 60 = 1 with the hour unit, and the first argument is 90 / 3 = 30.
                        // Entry [2, 30]: arguments 15, 2, 30, with the minute unit. With integer
                        // entries these divisions truncate.
                        text = if (value?.size == 2) {
                            val duration = if (value[1] >= 60) value[1] / 60 else value[1]
                            val translate =
                                if (value[1] >= 60) resource.getSafeString("dialog.settings.multi.format.hour") else resource.getSafeString(
                                    "dialog.settings.multi.format.minute"
                                )
                            resource.getSafeString(
                                "dialog.settings.multi.format",
                                (value[1] / value[0]),
                                value[0],
                                duration,
                                translate
                            )
                        } else {
                            // Keys missing from the map, or entries of another size, show the raw
                            // item.
                            item ?: ""
                        }
                    }
                }
            }
        }
    }

    /**
     * Multi string converter.
     */
    class MultiStringConverter(
        val measurementType: MeasurementType
    ) : StringConverter<String>(), KoinComponent {
        val resource by inject<Resource>()
        val internalSettings by inject<InternalSettings>()

        override fun fromString(string: String?): String? {
            // Display text is never mapped back to a key; this converter only renders items.
            return null
        }

        /**
         * Mirrors MultiCellFactory's text logic so the closed combo box shows the same label as
         * the open list.
         */
        override fun toString(item: String?): String? {
            val value = when (measurementType) {
                MeasurementType.PERFORMANCE -> internalSettings.measurementMultiMap[item ?: ""]
                MeasurementType.BUFFER_BLOAT -> internalSettings.measurementMultiBufferbloatMap[item ?: ""]
            }

            // For entry [4, 120], the duration is 2 with the hour unit and the first argument is
            // 120 / 4 = 30. Entries that are missing or not two elements long return the item
            // unchanged.
            return if (value?.size == 2) {
                val duration = if (value[1] >= 60) value[1] / 60 else value[1]
                val translate =
                    if (value[1] >= 60) resource.getSafeString("dialog.settings.multi.format.hour") else resource.getSafeString(
                        "dialog.settings.multi.format.minute"
                    )
                resource.getSafeString(
                    "dialog.settings.multi.format",
                    (value[1] / value[0]),
                    value[0],
                    duration,
                    translate
                )
            } else item
        }
    }

}
