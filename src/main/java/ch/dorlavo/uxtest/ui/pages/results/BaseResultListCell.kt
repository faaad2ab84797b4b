/*
 * Shows one saved result as a card inside a JavaFX list cell, with a common header, a date and
 * time grid, and space for subclass rows. The card is built once per cell during construction. Its
 * lambda stores the title, connection group, icon box and date and time labels in lateinit fields.
 * updateItem then refills those same nodes for whatever item the list gives the cell. Subclasses
 * supply the values through the abstract extension functions and add their own rows via
 * createContent and fillOtherData. The date and time formats sit in the companion and are shared
 * by all cells.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.gridpane
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.vpnDetected
import ch.dorlavo.uxtest.res.translate

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import javafx.css.PseudoClass
import javafx.scene.Group
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color

import org.apache.logging.log4j.Logger
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.kordamp.ikonli.materialdesign2.MaterialDesignE
import org.kordamp.ikonli.materialdesign2.MaterialDesignL
import org.kordamp.ikonli.materialdesign2.MaterialDesignP
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import org.kordamp.ikonli.materialdesign2.MaterialDesignU
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

@Suppress("LeakingThis", "MemberVisibilityCanBePrivate")
abstract class BaseResultListCell<RESULT_TYPE : Any> : ListCell<RESULT_TYPE>(), KoinComponent {

    protected val logger: Logger by lazy { createLogger(this) }

    protected val resource by inject<Resource>()

    /**
     * Each cell gets one icon node per glyph. A JavaFX node has only one parent, so updateItem
     * re-adds these same instances on every refresh. The six transfer and progress icons use
     * iconColor and are recoloured by the theme subscription below. The others keep the colour
     * they were given at creation.
     */
    protected val icons: Map<Ikon, FontIcon> = mapOf(
        MaterialDesignE.ETHERNET to FontIcon.of(MaterialDesignE.ETHERNET, 12, Theming.colorIcon),
        MaterialDesignW.WIFI to FontIcon.of(MaterialDesignW.WIFI, 12, Theming.colorIcon),
        MaterialDesignS.SATELLITE_UPLINK to FontIcon.of(
            MaterialDesignS.SATELLITE_UPLINK,
            12,
            Theming.colorIcon
        ),
        MaterialDesignS.SIGNAL to FontIcon.of(MaterialDesignS.SIGNAL, 12, Theming.colorIcon),
        MaterialDesignC.CONNECTION to FontIcon.of(MaterialDesignC.CONNECTION, 12, Theming.colorIcon),
        MaterialDesignL.LOCK to FontIcon.of(MaterialDesignL.LOCK, 12, Theming.colorIcon),
        MaterialDesignC.CLOUD_ALERT to FontIcon.of(MaterialDesignC.CLOUD_ALERT, 12, Theming.colorIcon),
        MaterialDesignC.CLOUD_CHECK to FontIcon.of(MaterialDesignC.CLOUD_CHECK, 12, Theming.colorSpeed),
        MaterialDesignC.CLOUD_UPLOAD to FontIcon.of(
            MaterialDesignC.CLOUD_UPLOAD,
            12,
            Theming.colorSecurity
        ),
        MaterialDesignD.DOWNLOAD to FontIcon.of(MaterialDesignD.DOWNLOAD, 12, iconColor),
        MaterialDesignU.UPLOAD to FontIcon.of(MaterialDesignU.UPLOAD, 12, iconColor),
        MaterialDesignS.SWAP_HORIZONTAL to FontIcon.of(
            MaterialDesignS.SWAP_HORIZONTAL,
            12,
            iconColor
        ),
        MaterialDesignP.PROGRESS_CHECK to FontIcon.of(MaterialDesignP.PROGRESS_CHECK, 12, iconColor),
        MaterialDesignP.PROGRESS_DOWNLOAD to FontIcon.of(
            MaterialDesignP.PROGRESS_DOWNLOAD,
            12,
            iconColor
        ),
        MaterialDesignP.PROGRESS_UPLOAD to FontIcon.of(
            MaterialDesignP.PROGRESS_UPLOAD,
            12,
            iconColor
        )
    )

    /**
     * Shown in the title graphic next to the connection icon; updateItem only toggles its
     * visibility.
     */
    protected val vpnStack: StackPane = vpnIconStack()

    init {
        // Fills the shared date and time formats before any updateItem needs them.
        init(resource)
    }

    /**
     * This is a getter with no backing field, so it can already be read in the icons initializer
     * above. It reflects the current theme: white when the theme is dark, otherwise the theme's
     * text colour.
     */
    private val iconColor: Color get() = if (Theming.theme.isDark()) Color.WHITE else Theming.colorText

    /**
     * The lambda stores the card's title and icon labels, plus the nodes it creates, in the
     * lateinit fields that updateItem writes to.
     */
    protected val card = createCardPane(null, null, null, null, false, true, true, true, false, false, null, true) { title, icon ->
        this@BaseResultListCell.title = title
        title.contentDisplay = ContentDisplay.LEFT
        title.styleClass += STYLE_CLASS_TEXT
        title.graphic = HBox(3.0).apply {
            maxHeight = 12.0
            children += arrayOf(
                Group().also { connIcon = it },
                vpnStack
            )
        }
        // Holds the lock and cloud status icons; it is cleared and refilled on each update.
        this@BaseResultListCell.iconBox = HBox(3.0).also { icon.graphic = it }
        icon.styleClass += STYLE_CLASS_TEXT

        gridpane {
            // There are four columns: a fixed 50 px caption column, a growing value column, a
            // fixed 24 px column, and a growing column with a 75 px preferred width.
            columnConstraints.addAll(
                ColumnConstraints().apply {
                    hgrow = Priority.NEVER
                    prefWidth = 50.0
                },
                ColumnConstraints().apply {
                    hgrow = Priority.ALWAYS
                },
                ColumnConstraints().apply {
                    hgrow = Priority.NEVER
                    prefWidth = 24.0
                },
                ColumnConstraints().apply {
                    hgrow = Priority.ALWAYS
                    prefWidth = 75.0
                }
            )
            add(0, 0) {
                Label().apply {
                    styleClass += STYLE_CLASS_BOLD
                    styleClass += STYLE_CLASS_TEXT
                    // The text is bound rather than set, so the caption follows the resource
                    // binding without needing an update.
                    textProperty().bind(resource.getBinding("results.list.card.date"))
                }
            }
            add(1, 0) {
                Label().apply {
                    date = this
                    styleClass += STYLE_CLASS_TEXT
                }
            }
            add(0, 1) {
                Label().apply {
                    styleClass += STYLE_CLASS_BOLD
                    styleClass += STYLE_CLASS_TEXT
                    textProperty().bind(resource.getBinding("results.list.card.time"))
                }
            }
            add(1, 1) {
                Label().apply {
                    time = this
                    styleClass += STYLE_CLASS_TEXT
                }
            }
            // Runs last, so subclass nodes are added to the same grid after the date and time
            // rows.
            createContent()
        }
    }

    protected abstract fun GridPane.createContent()

    protected abstract fun RESULT_TYPE.erroneous(): Boolean?

    protected abstract fun RESULT_TYPE.title(): String

    /**
     * A null value selects the generic connection icon and the UNKNOWN tooltip.
     */
    protected abstract fun RESULT_TYPE.connectionType(): ConnectionType?

    protected abstract fun RESULT_TYPE.timestamp(): Long?

    protected abstract fun RESULT_TYPE.secure(): Boolean?

    protected abstract fun RESULT_TYPE.uploaded(): Boolean?

    protected abstract fun RESULT_TYPE.uploadNotPossible(): Boolean?

    protected abstract fun RESULT_TYPE.networkInformation(): NetworkInformation?

    protected abstract fun RESULT_TYPE.fillOtherData()

    /**
     * These are assigned inside the card lambda. Lateinit fields have no initializer, so declaring
     * them after card does not reset them.
     */
    private lateinit var title: Label
    private lateinit var connIcon: Group
    private lateinit var iconBox: HBox
    private lateinit var date: Label
    private lateinit var time: Label

    init {
        // When the theme changes, this recolours only the icons created with iconColor.
        Theming.themeProperty.subscribeCompat {
            arrayOf<Ikon>(
                MaterialDesignD.DOWNLOAD,
                MaterialDesignU.UPLOAD,
                MaterialDesignS.SWAP_HORIZONTAL,
                MaterialDesignP.PROGRESS_CHECK,
                MaterialDesignP.PROGRESS_DOWNLOAD,
                MaterialDesignP.PROGRESS_UPLOAD
            )
                .forEach { icons[it]?.fill = iconColor }
        }
    }

    override fun updateItem(item: RESULT_TYPE?, empty: Boolean) {
        super.updateItem(item, empty)

        // Cell text is hidden, so the card set as the graphic is the whole content.
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        style = "-fx-background-color: transparent;"

        // Empty cells drop the card so that no result from an earlier item stays visible.
        if (item == null || empty) {
            graphic = null
            return
        }

        // A null flag counts as false, so a reused cell also clears the pseudo-class.
        card.card.pseudoClassStateChanged(erroneousPseudoClass, item.erroneous() ?: false)

        title.text = item.title()

        // The second value is the tooltip key suffix. For example, SAT_WIFI shows the WIFI icon
        // but uses the key results.list.card.connection.SAT_WIFI.
        val connTypeData: Pair<Ikon, String> =
            when (item.connectionType()) {
                null -> MaterialDesignC.CONNECTION to "UNKNOWN"
                ConnectionType.DEFAULT -> MaterialDesignE.ETHERNET to "DEFAULT"
                ConnectionType.WIFI -> MaterialDesignW.WIFI to "WIFI"
                ConnectionType.SAT_WIFI -> MaterialDesignW.WIFI to "SAT_WIFI"
                ConnectionType.SAT -> MaterialDesignS.SATELLITE_UPLINK to "SAT"
                ConnectionType.MOBILE -> MaterialDesignS.SIGNAL to "MOBILE"
            }

        // setAll replaces whatever icon an earlier item left in the group.
        icons[connTypeData.first]?.also {
            installTooltip(it, translate("results.list.card.connection.${connTypeData.second}", resource))
        }
            .also { connIcon.children.setAll(it) }

        // also returns the network information itself, so the run branch executes only when it is
        // null, which hides the VPN marker.
        item.networkInformation()?.also {
            vpnStack.isVisible = it.vpnDetected()
        } ?: run {
            vpnStack.isVisible = false
        }

        // A missing timestamp becomes 0. Any value not above 0 prints "-" for both the date and
        // the time.
        val timestamp = item.timestamp() ?: 0L

        date.text = if (timestamp > 0) dateFormat?.format(Date(timestamp)) else "-"
        time.text = if (timestamp > 0) timeFormat?.format(Date(timestamp)) else "-"

        item.fillOtherData()

        // Cleared first because the same lock and cloud nodes are added again on every update.
        iconBox.clear()
        // Secured?
        if (item.secure() == true) {
            // The lock is added only when secure is true; false and null both leave it out.
            iconBox.children += icons[MaterialDesignL.LOCK]?.also {
                installTooltip(it, translate("results.list.card.secure.true", resource))
            }
        }
        // Uploaded?
        val uploaded = item.uploaded() == true
        val uploadNotPossible = item.uploadNotPossible() == true

        // uploadNotPossible takes precedence over uploaded. Both true gives CLOUD_ALERT with the
        // suffix notPossible. Uploaded alone gives CLOUD_CHECK with the suffix true. Neither gives
        // CLOUD_UPLOAD with the suffix false.
        iconBox.children += icons[
            when {
                uploadNotPossible -> MaterialDesignC.CLOUD_ALERT
                uploaded -> MaterialDesignC.CLOUD_CHECK
                else -> MaterialDesignC.CLOUD_UPLOAD
            }
        ]?.also {
            installTooltip(
                it,
                translate(
                    "results.list.card.uploaded.${if (uploadNotPossible) "notPossible" else uploaded.toString()}",
                    resource
                )
            )
        }

        graphic = card.card
    }

    /**
     * Delegates to the KoinComponent default.
     */
    override fun getKoin(): Koin = super.getKoin()

    companion object {
        private val erroneousPseudoClass: PseudoClass = PseudoClass.getPseudoClass("erroneous")

        const val STYLE_CLASS_TEXT = "text-small-11"
        const val STYLE_CLASS_BOLD = "text-bold"

        // Shared by every subclass and instance, and null until the first cell is constructed.
        private var dateFormat: DateFormat? = null
        private var timeFormat: DateFormat? = null

        // The configured format holds the date and the time pattern separated by a space
        private fun init(resource: Resource) {
            // Returns early once both are set, so only the first cell reads the resource.
            if (dateFormat != null && timeFormat != null)
                return

            // Splits at every space and uses only the first two pieces. For example, "dd.MM.yyyy
            // HH:mm" gives "dd.MM.yyyy" for the date and "HH:mm" for the time. A pattern with no
            // space has no second piece, so it[1] throws.
            resource.getSafeString("root.table.column.date.format").split(" ").also {
                dateFormat = SimpleDateFormat(it[0])
                timeFormat = SimpleDateFormat(it[1])
            }
        }

    }

}
