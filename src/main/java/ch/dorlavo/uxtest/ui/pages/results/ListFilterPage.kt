/*
 * Shows one toggle chip per key of itemMap for the filter category named by target, and turns the
 * chips the user picked into an updated FilterParameters. build creates the view once and caches
 * it in content; later calls only run update, which puts the preselected items back into
 * selectedItems and rebuilds the chips. Each chip's listener adds its item to selectedItems or
 * removes it, and getResult reads that list. update and otherActionTrigger are lateinit and are
 * only assigned by the first build, so calling either before build throws.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.ChipPseudoClasses
import ch.dorlavo.library.desktop.core.ui.ToggleChip
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.db.IPAddressType
import ch.dorlavo.uxtest.res.translate

import javafx.collections.FXCollections
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.FlowPane
import javafx.scene.layout.VBox

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignF
import org.kordamp.ikonli.materialdesign2.MaterialDesignN
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

/**
 * itemMap holds the items to offer in iteration order; a true value marks an item as preselected.
 */
internal class ListFilterPage<T>(
    filter: FilterParameters,
    target: FilterPage,
    private val itemMap: Map<T, Boolean>
) : AbstractFilterPage(filter, target),
    KoinComponent {
    private val resource: Resource by inject()

    /**
     * Cached view returned by later build calls, so the label and scroll pane are created only
     * once.
     */
    private var content: Node? = null

    /**
     * Current selection; it is an ObservableList, so it can hold duplicates and -= removes only
     * one occurrence.
     */
    private val selectedItems = FXCollections.observableArrayList<T>()
    private lateinit var update: () -> Unit
    override lateinit var otherActionTrigger: () -> Unit
        private set

    @Suppress("UNCHECKED_CAST")
    override fun build(): Node {
        // Reusing the cached box still rebuilds the chips, so they match the current
        // selectedItems.
        return content?.also {
            update()
        } ?: VBox(10.0).also { box ->
            val label = Label().also { label ->
                label.styleClass += "text-small"
                // The hint key is built from the target, e.g. SERIES gives
                // "results.filterDialog.series.hint".
                label.text = resource.getSafeString(
                    KEY_HINT.format(
                        when (target) {
                            FilterPage.SERIES -> KEY_SERIES
                            FilterPage.CONNECTION -> KEY_CONNECTION
                            FilterPage.REFERENCE_SYSTEM -> KEY_REFERENCE_SYSTEM
                            FilterPage.IP_ADDRESS_TYPE -> KEY_IP_ADDRESS_TYPE
                            else -> "unknown"
                        }
                    )
                )
            }

            val pane = PrettyScrollPane().also { pane ->
                pane.isFitToWidth = true
                pane.isFitToHeight = true
                pane.styleClass += "transparent-scroll-pane"
            }

            val flowPane = FlowPane(10.0, 10.0).also { flow ->
                flow.adjustScrollSpeed(pane)
            }

            // Re-adds the preselected items and rebuilds one chip per item
            update = {
                itemMap.filter { it.value }.forEach { (item) -> if (item !in selectedItems) selectedItems += item }
                flowPane.clear()
                itemMap.forEach { (item) ->

                    when (target) {
                        // The looked-up chip text is used as a format pattern with the item as its
                        // argument; targets without a branch yield null, so no chip is added for
                        // them.
                        FilterPage.SERIES -> ToggleChip(
                            KEY_SERIES_CHIP.formatted(resource, item),
                            icon = MaterialDesignF.FORMAT_LIST_NUMBERED,
                            pseudoClass = ChipPseudoClasses.ITR
                        )
                        // Several raw values share one key: "WLAN" and "WIFI" both use the WIFI
                        // text, "ETHERNET" and "DEFAULT" both use the DEFAULT text, and any other
                        // value falls back to OTHER.
                        FilterPage.CONNECTION -> ToggleChip(
                            resource.getSafeString(
                                when (item.toString()) {
                                    "WLAN", "WIFI" -> KEY_WLAN
                                    "MOBILE" -> KEY_MOBILE
                                    "SAT" -> KEY_SAT
                                    "SAT_WIFI" -> KEY_SAT_WIFI
                                    "ETHERNET", "DEFAULT" -> KEY_DEFAULT
                                    else -> KEY_OTHER
                                }
                            ),
                            icon = MaterialDesignN.NETWORK_OUTLINE,
                            pseudoClass = ChipPseudoClasses.SOFTWARE
                        )
                        FilterPage.REFERENCE_SYSTEM -> ToggleChip(
                            item.toString(),
                            icon = MaterialDesignS.SERVER,
                            pseudoClass = ChipPseudoClasses.PERFORMANCE
                        )
                        // The translation key ends with the item's toString, so each IP address
                        // type needs its own resource entry.
                        FilterPage.IP_ADDRESS_TYPE -> ToggleChip(
                            "results.filterDialog.result.chip.ip.$item".translate(resource),
                            icon = MaterialDesignN.NETWORK,
                            pseudoClass = ChipPseudoClasses.ITR
                        )

                        else -> null
                    }?.also { toggle ->
                        toggle.userData = item

                        // Setting the state before subscribing keeps the listener from adding an
                        // item that is already in selectedItems a second time.
                        if (selectedItems.contains(item)) {
                            toggle.isSelected = true
                        }

                        toggle.selectedProperty().subscribeCompat { _, selected ->
                            if (selected == true) {
                                selectedItems += item
                            } else {
                                selectedItems -= item
                            }
                        }
                        flowPane.children += toggle
                    }
                }
            }

            // Fills the pane on the first build; later builds use the update call in the cached
            // branch.
            update()

            // Clearing and then running update does not leave the selection empty: every item
            // whose itemMap value is true is selected again.
            otherActionTrigger = {
                selectedItems.clear()
                update()
            }

            pane.content = flowPane

            box.children.addAll(label, pane)
        }.also { box -> content = box }
    }

    /**
     * Only the map for the current target changes; the other three are copied as they are.
     */
    override fun getResult(): FilterParameters {
        val seriesMap = filter.series.toMutableMap()
        val connectionMap = filter.connection.toMutableMap()
        val referenceSystemMap = filter.referenceSystems.toMutableMap()
        val ipAddressTypeMap = filter.ipAddressTypes.toMutableMap()

        when (target) {
            // Every key is first set to false and then each selected item is set to true, so with
            // {1: true, 2: true} and selection [2] the result is {1: false, 2: true}. A selected
            // item that is not yet a key is added as a new true entry.
            FilterPage.SERIES -> {
                seriesMap.forEach {
                    seriesMap[it.key] = false
                }
                selectedItems.forEach {
                    // The cast assumes T matches the target's key type; a mismatch throws
                    // ClassCastException.
                    seriesMap[it as Int] = true
                }
            }
            FilterPage.CONNECTION -> {
                connectionMap.forEach {
                    connectionMap[it.key] = false
                }
                selectedItems.forEach {
                    connectionMap[it as String] = true
                }
            }
            FilterPage.REFERENCE_SYSTEM -> {
                referenceSystemMap.forEach {
                    referenceSystemMap[it.key] = false
                }
                selectedItems.forEach {
                    referenceSystemMap[it as String] = true
                }
            }
            FilterPage.IP_ADDRESS_TYPE -> {
                ipAddressTypeMap.forEach {
                    ipAddressTypeMap[it.key] = false
                }

                selectedItems.forEach {
                    ipAddressTypeMap[it as IPAddressType] = true
                }
            }
            else -> Unit
        }

        // Targets without a branch return a copy whose four maps hold the same entries as the
        // original filter.
        return filter.copy(
            series = seriesMap,
            connection = connectionMap,
            referenceSystems = referenceSystemMap,
            ipAddressTypes = ipAddressTypeMap
        )
    }

    /**
     * Looks up the key and uses the result as a String.format pattern for the given arguments.
     */
    private inline fun String.formatted(resource: Resource, vararg args: Any?): String =
        resource.getSafeString(this).format(*args)

    companion object {
        private const val KEY_SERIES_CHIP = "results.filterDialog.series.chip"
        // The %s is replaced by one of the four category names below.
        private const val KEY_HINT = "results.filterDialog.%s.hint"

        private const val KEY_SERIES = "series"
        private const val KEY_CONNECTION = "connection"
        private const val KEY_REFERENCE_SYSTEM = "referenceSystem"
        private const val KEY_IP_ADDRESS_TYPE = "ipAddressType"

        private const val KEY_OTHER = "connectionType.OTHER"
        private const val KEY_DEFAULT = "connectionType.DEFAULT"
        private const val KEY_WLAN = "connectionType.WIFI"
        private const val KEY_SAT = "connectionType.SAT"
        private const val KEY_SAT_WIFI = "connectionType.SAT_WIFI"
        private const val KEY_MOBILE = "connectionType.MOBILE"
    }
}
