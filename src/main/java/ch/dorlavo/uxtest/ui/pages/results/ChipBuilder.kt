/*
 * Turns a FilterParameters value into clickable chip buttons, one for each active filter
 * condition, so the results page can show the active filters and let the user drop each one.
 * getChips checks every filter field in a fixed order: series, from, to, connection, success,
 * secure, reference systems, IP address types, then limit. Each chip's action clears only its own
 * condition on a copy of the filter and passes the new value to the caller's callback. Texts come
 * from the injected Resource. The limit chip first asks for confirmation through the injected
 * OverlayDialog in confirmLimitRemoval.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Chip
import ch.dorlavo.library.desktop.core.ui.ChipPseudoClasses
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.uxtest.res.translate
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignF
import org.kordamp.ikonli.materialdesign2.MaterialDesignL
import org.kordamp.ikonli.materialdesign2.MaterialDesignN
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import java.time.format.DateTimeFormatter
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

/**
 * Baut eine Liste von [Chip]-Objekten zur Anzeige der aktuellen Filterparameter.
 *
 *
 * Diese Chip-Elemente werden verwendet, um aktive Filter übersichtlich darzustellen
 * und ermöglichen dem Benutzer, einzelne Filter direkt zu entfernen.
 *
 *
 * Jeder Chip enthält ein Symbol, eine beschreibende Zusammenfassung und eine Lösch-Aktion.
 */
object ChipBuilder : KoinComponent {

    // Formatierer für Datumsanzeige im Chip
    private const val DATETIME_FORMAT = "dd.MM.yyyy"
    /**
     * The pattern gives day, month and four-digit year separated by dots, with leading zeros on
     * day and month. It is used for the from and to chips.
     */
    private val DATETIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern(DATETIME_FORMAT)

    /**
     * Both dependencies use Koin's lazy inject(), so they are looked up on first use. Koin must
     * therefore be started before getChips or the confirmation dialog runs.
     */
    private val resource: Resource by inject()
    private val dialog: OverlayDialog by inject()


    /**
     * Erstellt eine Liste von Chips für alle aktiven Filter.
     *
     * @param filterParameter Aktuelle Filterparameter (immutable).
     * @param onChipAction Callback, um bei Entfernen eines Filters aktualisierte [FilterParameters] zurückzugeben.
     * @return Liste von Button-Chip-Komponenten für jede aktive Filterbedingung.
     */
    fun getChips(
        filterParameter: FilterParameters,
        onChipAction: (FilterParameters) -> Unit = {}
    ): List<Button> {
        // All chip actions from one call capture and reassign this same variable, so clicks add up
        // while the chips stay on screen. With series 1 and 2 active, clicking chip 1 sends series
        // {1=false, 2=true}; clicking chip 2 next sends both false, not just 2=false.
        var filter = filterParameter
        val chips = mutableListOf<Button>()

        // Filter: aktive Serien
        filter.series.filter { it.value }.let { activeSeries ->
            if (activeSeries.isNotEmpty()) {
                // Only keys whose value is true get a chip, and they appear in the map's iteration
                // order.
                for (id in activeSeries.keys) {
                    val text = resource.getSafeString("results.filterDialog.series.chip")
                        .format(id)

                    val c = Chip(
                        text = text,
                        icon = MaterialDesignF.FORMAT_LIST_NUMBERED,
                        pseudoClasses = ChipPseudoClasses.ITR
                    )

                    // The series entry is set to false rather than removed, so the map keeps the
                    // same keys and the id is only switched off.
                    c.action {
                        val series = filter.series.toMutableMap()
                        series[id] = false
                        filter = filter.copy(series = series)
                        onChipAction(filter)
                    }

                    chips.add(c)
                }
            }
        }

        // Filter: „von“ Zeitpunkt
        filter.from?.let { f ->
            val from = resource.getSafeString("results.filterDialog.timeRange.chip.from")
                .format(f.format(DATETIME_FORMATTER))
            // The from and to chips share the calendar icon and the PERFORMANCE style. Only the
            // resource text tells them apart.
            val c = Chip(
                text = from,
                icon = MaterialDesignC.CALENDAR,
                pseudoClasses = ChipPseudoClasses.PERFORMANCE
            )
            // Clearing the start bound leaves any end bound as it is. The two chips can be removed
            // independently.
            c.action {
                filter = filter.copy(from = null)
                onChipAction(filter)
            }
            chips.add(c)
        }

        // Filter: „bis“ Zeitpunkt
        filter.to?.let { t ->
            val to = resource.getSafeString("results.filterDialog.timeRange.chip.to")
                .format(t.format(DATETIME_FORMATTER))
            val c = Chip(
                text = to,
                icon = MaterialDesignC.CALENDAR,
                pseudoClasses = ChipPseudoClasses.PERFORMANCE
            )
            c.action {
                filter = filter.copy(to = null)
                onChipAction(filter)
            }
            chips.add(c)
        }

        // Filter: aktive Verbindungsarten
        filter.connection.filter { it.value }.let { activeConnections ->
            if (activeConnections.isNotEmpty()) {
                for (con in activeConnections.keys) {
                    // The connection key is mapped to a resource key whose text names the
                    // connection type. "ETHERNET" and "DEFAULT" share one text, "WLAN" and "WIFI"
                    // share another, and any other value, for example "LTE", uses the unknown
                    // text.
                    val icon = when (con) {
                        "ETHERNET", "DEFAULT" -> "default.image.client.ethernet"
                        "WLAN", "WIFI" -> "default.image.client.wlan"
                        else -> "default.image.client.unknown"
                    }
                    // The looked-up display name, not the raw key, is put into the chip pattern.
                    // The action still writes the raw key back into the map.
                    val conName = resource.getSafeString(icon)

                    val text = resource
                        .getSafeString("results.filterDialog.connection.chip")
                        .format(conName)
                    val c = Chip(
                        text = text,
                        icon = MaterialDesignN.NETWORK_OUTLINE,
                        pseudoClasses = ChipPseudoClasses.SOFTWARE
                    )
                    // The copy sets only this connection to false. Other active connections keep
                    // their state and their chips.
                    c.action {
                        val conn = filter.connection.toMutableMap()
                        conn[con] = false
                        filter = filter.copy(connection = conn)
                        onChipAction(filter)
                    }
                    chips.add(c)
                }
            }
        }

        // Filter: Erfolg (true/false)
        filter.success?.let { b ->
            val only = resource.getSafeString("results.filterDialog.result.chip.only")
            // The resource key includes the boolean, so true reads
            // "results.filterDialog.result.chip.true" and false reads "...chip.false". The
            // looked-up text is then formatted with the same boolean.
            val res = resource.getSafeString("results.filterDialog.result.chip.$b")
                .format(b)

            // The success text is placed into the shared "only" pattern. true gives a check icon
            // with SPEED styling, and false gives a close icon with SECURITY styling.
            val c = Chip(
                text = String.format(only, res),
                icon = if (b) MaterialDesignC.CHECK else MaterialDesignC.CLOSE,
                pseudoClasses = if (b) ChipPseudoClasses.SPEED else ChipPseudoClasses.SECURITY
            )
            c.action {
                filter = filter.copy(success = null)
                onChipAction(filter)
            }
            chips.add(c)
        }

        // Filter: Sicherheitsstatus (secure true/false)
        filter.secure?.let { b ->
            val only = resource.getSafeString("results.filterDialog.result.chip.only")
            // This works like the success chip, using the tls resource keys. A locked or open lock
            // icon shows the secure value.
            val secure = resource.getSafeString("results.filterDialog.tls.chip.$b")
                .format(b)

            val c = Chip(
                text = String.format(only, secure),
                icon = if (b) MaterialDesignL.LOCK else MaterialDesignL.LOCK_OPEN,
                pseudoClasses = ChipPseudoClasses.ITR
            )
            c.action {
                filter = filter.copy(secure = null)
                onChipAction(filter)
            }
            chips.add(c)
        }

        // Filter: aktive Referenzsysteme
        filter.referenceSystems.let { referenceSystems ->
            if (referenceSystems.isNotEmpty()) {
                // Reference systems have no translation: the system name itself becomes the chip
                // text.
                val refs = referenceSystems.filter { it.value }
                for (system in refs.keys) {
                    val c = Chip(
                        text = system,
                        icon = MaterialDesignS.SERVER,
                        pseudoClasses = ChipPseudoClasses.PERFORMANCE
                    )
                    c.action {
                        val refs = filter.referenceSystems.toMutableMap()
                        refs[system] = false
                        filter = filter.copy(referenceSystems = refs)
                        onChipAction(filter)
                    }
                    chips.add(c)
                }
            }
        }

        // Filter: IP-Adresstypen
        filter.ipAddressTypes.let { ipAddressType ->
            if (ipAddressType.isNotEmpty()) {
                val types = ipAddressType.filter { it.value }
                for (type in types.keys) {
                    // The chip text comes from the type's dbName appended to a fixed key prefix,
                    // so each IP address type needs its own resource entry.
                    val c = Chip(
                        text = "results.filterDialog.result.chip.ip.${type.dbName}".translate(resource),
                        icon = MaterialDesignS.SERVER,
                        pseudoClasses = ChipPseudoClasses.PERFORMANCE
                    )
                    // The local name refs here is only a copy of ipAddressTypes. The matching
                    // entry is set to false like the other map-based filters.
                    c.action {
                        val refs = filter.ipAddressTypes.toMutableMap()
                        refs[type] = false
                        filter = filter.copy(ipAddressTypes = refs)
                        onChipAction(filter)
                    }
                    chips.add(c)
                }
            }
        }

        // Filter: Limitierung der Anzahl Messungen
        filter.limit?.takeIf { it > 0 }?.let {
            // This chip only exists for a positive limit, for example 50. The pattern is then
            // formatted with that number.
            val limit = "results.filterDialog.limit.chip".translate(resource)
            val c = Chip(
                text = String.format(
                    /* format = */ limit,
                    /* ...args = */ filter.limit?.takeIf { it >= 1 } ?: "results.filterDialog.limit.chip.all".translate(
                        resource
                    )
                ),
                icon = MaterialDesignC.COUNTER,
                pseudoClasses = ChipPseudoClasses.SPEED
            )
            c.action {
                // The dialog result is nullable, so comparing with true treats both "no" and a
                // dialog closed without a choice as cancel. The filter and callback stay untouched
                // in those cases.
                if (confirmLimitRemoval() == true) {
                    filter = filter.copy(limit = null)
                    onChipAction(filter)
                }
            }
            chips.add(c)
        }


        // The list is empty when no filter is active. In that case no callback can fire.
        return chips
    }

    /**
     * Zeigt einen ModalDialog zur Bestätigung des Entfernens der Limitierung an.
     *
     * @return true, wenn der Benutzer bestätigt, false bei Abbruch.
     */
    private fun confirmLimitRemoval(): Boolean? = dialog.show(
        FXSize(400, max = 400),
        FXSize(100 + (1 * 53), max = 100 + (1 * 53))
    ) { val overlay = this
        // The dialog is 400 wide and 100 + 53 = 153 high. The card content inside is held at 100 +
        // 25 = 125 high, and the card pane is what the dialog shows.
        createCardPane(
            title = "dialog.web.confirm.title".translate(resource),
            fillHeight = true,
        ) { _, _ -> val v = this

            v.maxHeight = Double.MAX_VALUE
            v.setVgrow(Priority.ALWAYS)
            v.applySize(FXSize(400, max = 400), FXSize(100 + (1 * 25), max = 100 + (1 * 25)))
            v.alignment = Pos.CENTER
            v.label {
                // The label wraps at 375 width with centred lines, fitting inside the 400 wide
                // content. It grows vertically to take up the free space above the buttons.
                wrapping(FXSize(375, max = 375), textAlignment = TextAlignment.CENTER)
                setVgrow(Priority.ALWAYS)
                // The hint text is a format pattern, and 1000 is inserted into it.
                text = "results.filterDialog.limit.hint".translate(resource).format(1000)
            }
            v.children.add(cardContentSeparator)
            v.hbox(10.0) {

                // This empty region grows horizontally and pushes the yes and no buttons to the
                // right end of the row.
                region {
                    maxWidth = Double.MAX_VALUE
                    setHgrow(Priority.ALWAYS)
                }

                button {
                    text = "dialog.button.yes".translate(resource)
                    onAction = EventHandler {
                        // The result must be set before close() so that show() returns true. The
                        // event is consumed after handling the click.
                        overlay.result = true
                        overlay.close()
                        it.consume()
                    }
                }

                button {
                    text = "dialog.button.no".translate(resource)
                    onAction = EventHandler {
                        // Selecting no stores false, so the limit stays, just as when the dialog
                        // is closed with no result.
                        overlay.result = false
                        overlay.close()
                        it.consume()
                    }
                }
            }
        }.card
    }
}
