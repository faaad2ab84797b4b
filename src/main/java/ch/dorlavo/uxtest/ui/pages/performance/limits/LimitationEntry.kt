/*
 * Turns a measurement's network information into a list of localized, display-ready limitation and
 * information entries, and renders each entry as a collapsible card. getEntries looks up titles,
 * messages and help texts in the injected Resource, using a key prefix plus each code, and gives
 * every entry the generic link text and a link chosen by locale. COMPARATOR orders entries by
 * their level string. buildLimitationCard builds one entry's card and uses updateCardStyle to
 * color it by that level. All methods share the companion's Koin-injected settings, resources and
 * text-flow service, so Koin must be started before any of them is called.
 */
package ch.dorlavo.uxtest.ui.pages.performance.limits

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.hyperlink
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.textflow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultCardCSSBackgroundRadiusAll
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.measurement.utils.LimitationLevel
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.toNetworkInformation
import ch.dorlavo.uxtest.utils.SpeedFormatter
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation as LibNetworkInformation

import javafx.beans.binding.Bindings
import javafx.css.PseudoClass
import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.input.MouseEvent
import javafx.scene.text.TextFlow

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Holds strings that are already localized. level is the name of a LimitationLevel, the literal
 * "INFO" for information and generic entries, or "" for NLE00001 reachability entries. COMPARATOR
 * and the card styling match on level only as a string, so any other value falls into their
 * default branches. The help, linkText and link fields may be empty, and the card then leaves out
 * that section.
 */
data class LimitationEntry(
    val limit: String,
    val level: String,
    val message: String,
    val help: String,
    val linkText: String,
    val link: String,
) {
    /**
     * The companion is a KoinComponent so that its `by inject` properties are resolved lazily from
     * the global Koin context the first time they are read, not when the class loads.
     */
    companion object : KoinComponent {
        private val logger by lazy { createLogger() }
        private val settings: AppSettings by inject<AppSettings>()
        private val resource: Resource by inject<Resource>()
        private val tfs: TextFlowService by inject<TextFlowService>()

        /**
         * These are key prefixes. getEntries appends "." and then a limitationCode, an
         * informationCode or "generic", so each code needs its own title, msg and help resource
         * keys.
         */
        private const val TITLE = "dialog.measurement.info.label.title"
        private const val MSG = "dialog.measurement.info.label.msg"
        private const val HELP = "dialog.measurement.info.label.help"

        /**
         * updateCardStyle toggles these three pseudo-classes. After each call, exactly one of them
         * is active on the styled node.
         */
        private val PC_LIMIT_INFO = PseudoClass.getPseudoClass("info")
        private val PC_LIMIT_RESTRICTION = PseudoClass.getPseudoClass("restriction")
        private val PC_LIMIT_DEFAULT = PseudoClass.getPseudoClass("default")

        /**
         * If the task is null, or toNetworkInformation yields null, this overload returns an empty
         * list. The other overload returns one generic entry for a null argument, so the two
         * overloads behave differently on missing data.
         */
        fun getEntries(netInfo: NetworkInformationTask?): List<LimitationEntry> =
            netInfo?.toNetworkInformation()?.let { information ->
                getEntries(information, netInfo.testRttResult?.rttAvg)
            } ?: listOf()

        /**
         * Runs two passes in order: first the interface's network limitations, then its
         * information codes. The resulting list is unsorted, and callers apply COMPARATOR
         * themselves. A null netInfo yields exactly one generic entry. A non-null netInfo whose
         * interfaceInformation is null yields an empty list.
         */
        fun getEntries(netInfo: NetworkInformation?, rttAvg: Long? = null): List<LimitationEntry> {

            // The generic help text is appended to every limitation's help text and is the
            // fallback when no help text exists for a limitation.
            val genericHelp =
                resource.getSafeString("dialog.measurement.info.label.help.generic")

            val genericLinkText =
                resource.getSafeString("dialog.measurement.info.label.help.generic.link.text")

            // Only the language "de" selects the German page. Every other language, and a null
            // locale, gets the English page.
            val genericLink = if (resource.locale?.language == "de") {
                "https://www.dorlavo.ch/performance/performance-wiki/systemuebersicht"
            } else {
                "https://www.dorlavo.ch/en/performance/performance-wiki/system-overview"
            }

            // These are the subscription speeds from settings, used only by the catch-all
            // limitation branch. Each is multiplied by 1000 before formatting, so a setting of
            // 50000 reaches formatSpeed as 50,000,000. An unset speed stays "-".
            var subDown: Long = 0
            var subUp: Long = 0
            var formattedSubDown: String = "-"
            var formattedSubUp: String = "-"
            settings.connectionSpeedDown?.also {
                subDown = it
                formattedSubDown = SpeedFormatter.formatSpeed(subDown * 1000, false)
            }
            settings.connectionSpeedUp?.also {
                subUp = it
                formattedSubUp = SpeedFormatter.formatSpeed(subUp * 1000, false)
            }

            return mutableListOf<LimitationEntry>().apply {

                // netInfo is smart-cast to non-null inside this block, which lets the branches
                // below read netInfo.interfaceInformation directly.
                if (netInfo != null) {
                    netInfo.interfaceInformation?.run {

                        // A limitation whose code cannot be mapped to a NetworkLimitationCode is
                        // logged and skipped. return@forEach moves on to the next limitation
                        // without leaving getEntries.
                        networkLimitations?.forEach {
                            val libNLCode = it.getNetworkLimitationCode()
                            if (libNLCode == null) {
                                logger.warn("Couldn't parse NetLimitation: $it")
                                return@forEach
                            }

                            // specific help text followed by the generic help text
                            val local_help = resource.getString("$HELP.${libNLCode.limitationCode}")
                                ?.let { message ->
                                    "%s\n\n$genericHelp".format(message)
                                } ?: genericHelp

                            // Reachability codes, the two WLAN codes and NLE01201 each fill their
                            // message arguments from different sources. Every other known code is
                            // formatted with the subscription speeds.
                            when (libNLCode) {
                                // These codes produce an entry only when the limitation's metaData
                                // has a "status" value. Without it, nothing is added for that
                                // limitation.
                                NetworkLimitationCode.NLE00001,
                                NetworkLimitationCode.NLE00002,
                                NetworkLimitationCode.NLE00003 -> {
                                    (it.metaData?.get("status"))?.let { statusString ->
                                        ReachabilityCheck.Status.valueOf(statusString)?.also { status ->

                                            val localizedTitle =
                                                "reachability.check.status.limitation.title"
                                                    .translateWith(resource)
                                            val local_lic = local_help
                                            val local_ltt = genericLinkText
                                            val local_ltl = genericLink

                                            // NLE00001 gets an empty level. COMPARATOR then maps
                                            // it to no LimitationLevel, and updateCardStyle gives
                                            // it the default pseudo-class.
                                            val localizedStatus =
                                                if (NetworkLimitationCode.NLE00001 == libNLCode) {
                                                    ""
                                                } else {
                                                    libNLCode.level.name
                                                }

                                            // The message key is built from the status constant's
                                            // name plus ".past", so every status name needs a
                                            // matching resource.
                                            val localizedMessage =
                                                "reachability.check.status.${status.name}.past"
                                                    .translateWith(resource)

                                            // All reachability codes share one localized title, so
                                            // the message is the only part that tells them apart.
                                            LimitationEntry(
                                                localizedTitle,
                                                localizedStatus,
                                                localizedMessage,
                                                local_lic,
                                                local_ltt,
                                                local_ltl
                                            ).also { limitationEntry ->
                                                add(limitationEntry)
                                            }
                                            logger.debug("Reachability status: {}", status)
                                        }
                                    }
                                }
                                // The message receives the WLAN signal level and the transmit
                                // value, in that order. Either can be null, because both are read
                                // through a nullable interfaceInformation.
                                NetworkLimitationCode.NLE02001 -> {

                                    val local_title =
                                        resource.getSafeString("$TITLE.${libNLCode.limitationCode}")
                                    val local_level = libNLCode.level.name
                                    val local_msg = resource.getSafeString("$MSG.${libNLCode.limitationCode}")
                                        .format(
                                            netInfo.interfaceInformation?.wlanSignalPegel,
                                            netInfo.interfaceInformation?.wlanTrans
                                        )
                                    val local_lic = local_help
                                    val local_ltt = genericLinkText
                                    val local_ltl = genericLink
                                    add(
                                        LimitationEntry(
                                            local_title,
                                            local_level,
                                            local_msg,
                                            local_lic,
                                            local_ltt,
                                            local_ltl
                                        )
                                    )
                                    // These lines only log interface and WLAN values for diagnosis
                                    // and do not affect the entry.
                                    logger.debug("NLE02001 - Interfac ${netInfo.interfaceInformation?.speed}")
                                    logger.debug("NLE02001 - WLANSign ${netInfo.interfaceInformation?.wlanSignalPegel}")
                                    logger.debug("NLE02001 - WLANResv ${netInfo.interfaceInformation?.wlanResv}")
                                    logger.debug("NLE02003 - WLANTran ${netInfo.interfaceInformation?.wlanTrans}")
                                }
                                // Only the transmit value is passed here, and "n/a" replaces it
                                // when it is missing.
                                NetworkLimitationCode.NLE02003 -> {

                                    val local_title =
                                        resource.getSafeString("$TITLE.${libNLCode.limitationCode}")
                                    val local_level = libNLCode.level.name
                                    val local_msg = resource.getSafeString("$MSG.${libNLCode.limitationCode}")
                                        .format(
                                            netInfo.interfaceInformation?.wlanTrans ?: "n/a"
                                        )
                                    val local_lic = local_help
                                    val local_ltt = genericLinkText
                                    val local_ltl = genericLink
                                    add(
                                        LimitationEntry(
                                            local_title,
                                            local_level,
                                            local_msg,
                                            local_lic,
                                            local_ltt,
                                            local_ltl
                                        )
                                    )
                                    logger.debug("NLE02001 - Interfac ${netInfo.interfaceInformation?.speed}")
                                    logger.debug("NLE02001 - WLANSign ${netInfo.interfaceInformation?.wlanSignalPegel}")
                                    logger.debug("NLE02003 - WLANResv ${netInfo.interfaceInformation?.wlanResv}")
                                    logger.debug("NLE02003 - WLANTran ${netInfo.interfaceInformation?.wlanTrans}")
                                }
                                // Both speeds come from the limitation's metaData as text. A
                                // missing key gives 0. A value that is not a number makes
                                // String.toLong throw NumberFormatException, which ends the whole
                                // getEntries call.
                                NetworkLimitationCode.NLE01201 -> {

                                    val currentSpeedValue = it.metaData?.get("currentSpeed")?.toLong() ?: 0L
                                    val maximumSpeedValue = it.metaData?.get("maximumSpeed")?.toLong() ?: 0L

                                    val local_title =
                                        resource.getSafeString("$TITLE.${libNLCode.limitationCode}")
                                    val local_level = libNLCode.level.name
                                    // The maximum speed comes first and the current speed second.
                                    // Each is scaled by 1,000,000 before formatting, so a metaData
                                    // value of "100" is passed to formatSpeed as 100,000,000.
                                    val local_msg = resource.getSafeString("$MSG.${libNLCode.limitationCode}")
                                        .format(
                                            SpeedFormatter.formatSpeed(
                                                maximumSpeedValue * 1_000_000
                                            ),
                                            SpeedFormatter.formatSpeed(
                                                currentSpeedValue * 1_000_000
                                            )
                                        )

                                    val local_lic = local_help
                                    val local_ltt = genericLinkText
                                    val local_ltl = genericLink
                                    add(
                                        LimitationEntry(
                                            local_title,
                                            local_level,
                                            local_msg,
                                            local_lic,
                                            local_ltt,
                                            local_ltl
                                        )
                                    )
                                }
                                else -> {

                                    // This is the catch-all for known codes. The message receives
                                    // the formatted subscription down and up speeds, or "-" for
                                    // any that is not configured.
                                    val local_title =
                                        resource.getSafeString("$TITLE.${libNLCode.limitationCode}")
                                    val local_level = libNLCode.level.name
                                    val local_msg = resource.getSafeString("$MSG.${libNLCode.limitationCode}")
                                        .format(formattedSubDown, formattedSubUp)

                                    val local_lic = local_help
                                    val local_ltt = genericLinkText
                                    val local_ltl = genericLink

                                    add(
                                        LimitationEntry(
                                            local_title,
                                            local_level,
                                            local_msg,
                                            local_lic,
                                            local_ltt,
                                            local_ltl
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // The second pass matches each item's codeName against the informationCode of
                    // LibNetworkInformation entries. An unmatched codeName yields a null info,
                    // which falls into the logging branch.
                    netInfo.interfaceInformation?.run {

                        networkInformation?.forEach {
                            when (val info = LibNetworkInformation.entries.firstOrNull { info ->
                                info.informationCode == it.codeName
                            }) {
                                // The level is the literal "INFO" rather than a limitation's level
                                // name. The message receives rttAvg divided as a whole number by
                                // 1,000,000, so 23,456,789 becomes 23, and a null rttAvg becomes
                                // 0.
                                LibNetworkInformation.NI001 -> {

                                    val local_title =
                                        resource.getSafeString("$TITLE.${LibNetworkInformation.NI001.informationCode}")

                                    val local_level = "INFO"

                                    val local_msg =
                                        resource.getSafeString("$MSG.${LibNetworkInformation.NI001.informationCode}")
                                            .format(((rttAvg ?: 0L) / 1000000))

                                    // Unlike limitation entries, this help text is not followed by
                                    // the generic help. Instead it is formatted with the generic
                                    // link text.
                                    val local_help =
                                        resource.getSafeString("$HELP.${LibNetworkInformation.NI001.informationCode}")
                                            .format("$genericLinkText")

                                    val local_ltt = genericLinkText
                                    val local_ltl = genericLink

                                    add(
                                        LimitationEntry(
                                            local_title,
                                            local_level,
                                            local_msg,
                                            local_help,
                                            local_ltt,
                                            local_ltl
                                        )
                                    )
                                }
                                // NI003's message and help are used as stored, with no format
                                // arguments.
                                LibNetworkInformation.NI003 -> {

                                    val local_title =
                                        resource.getSafeString("$TITLE.${LibNetworkInformation.NI003.informationCode}")

                                    val local_level = "INFO"

                                    val local_msg =
                                        resource.getSafeString("$MSG.${LibNetworkInformation.NI003.informationCode}")

                                    val local_help =
                                        resource.getSafeString("$HELP.${LibNetworkInformation.NI003.informationCode}")

                                    val local_ltt = genericLinkText
                                    val local_ltl = genericLink

                                    add(
                                        LimitationEntry(
                                            local_title,
                                            local_level,
                                            local_msg,
                                            local_help,
                                            local_ltt,
                                            local_ltl
                                        )
                                    )
                                }
                                else -> {
                                    // Information codes other than NI001 and NI003, including
                                    // unmatched ones, are only logged and add no entry.
                                    logger.info("Not showing NetInfo: $info")
                                }
                            }
                        }
                    }
                } else {
                    // This path runs only when netInfo itself is null. The nested also calls just
                    // bind the generic title, message and help, which form a single INFO entry.
                    resource.getSafeString("$TITLE.generic").also { local_title ->
                        resource.getSafeString("$MSG.generic").also { local_msg ->
                            resource.getSafeString("$HELP.generic").also { local_help ->
                                val local_level = "INFO"
                                val local_ltt = genericLinkText
                                val local_ltl = genericLink
                                add(
                                    LimitationEntry(
                                        local_title,
                                        local_level,
                                        local_msg,
                                        local_help,
                                        local_ltt,
                                        local_ltl
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Unknown level strings, including "", map to null. Equal levels, including two nulls,
         * compare as 0. RESTRICTION sorts ahead of everything else, and among the remaining levels
         * INFO sorts first. For example, levels [PARTIAL_RESTRICTION, RESTRICTION, INFO] sort to
         * RESTRICTION, INFO, PARTIAL_RESTRICTION.
         */
        val COMPARATOR = Comparator<LimitationEntry> { e1, e2 ->
            val l1 = LimitationLevel.entries.find { l -> l.name == e1.level }
            val l2 = LimitationLevel.entries.find { l -> l.name == e2.level }

            when {
                l1 == l2 -> 0
                l1 == LimitationLevel.RESTRICTION && l2 != LimitationLevel.RESTRICTION -> -1
                l1 != LimitationLevel.RESTRICTION && l2 == LimitationLevel.RESTRICTION -> 1
                l1 != LimitationLevel.RESTRICTION && l2 != LimitationLevel.RESTRICTION -> {
                    if (l1 == LimitationLevel.INFO && l2 != LimitationLevel.INFO) -1 else 1
                }
                else -> e1.limit.compareTo(e2.limit)
            }
        }

        /**
         * Builds a card for one entry. The header shows the limit text and a chevron, and the body
         * shows the message, an optional help text and an optional link. linkHandler receives the
         * link when it is clicked. onHeaderClickHandler is passed through unchanged to
         * createCardPane.
         */
        internal fun buildLimitationCard(
            limitation: LimitationEntry,
            root: Pane? = null,
            backgroundColor: Color? = null,
            linkHandler: ((String) -> Unit)? = null,
            onHeaderClickHandler: ((event: MouseEvent, headerContainer: HBox, headerGraphicContainer: VBox) -> Unit)? = null,
        ): CardPane {
            return createCardPane(
                spacing = 10.0,

                onHeaderClick = onHeaderClickHandler,
            ) { title, icon ->
                (title.parent as Pane).applySize(height = FXSize(28, null, 28))
                title.apply {
                    isWrapText = false
                    if (root != null) {
                        // The binding recomputes whenever root's width changes. A root width of
                        // 500 gives 450. A width of 1000 gives 600 - 50 = 550. A width of 2000
                        // gives 1150, which is capped at 950. Without a root, the title keeps its
                        // default width.
                        prefWidthProperty().bind(
                            Bindings.createDoubleBinding(
                                {
                                    val prefWidth =
                                        (if (root.width < 600) root.width else root.width * 0.6) - 50
                                    if (prefWidth > 950) 950.0 else prefWidth
                                },
                                root.widthProperty()
                            )
                        )
                    }
                    // The limit string is shown as nodes that TextFlowService builds from it,
                    // placed in a TextFlow graphic rather than as plain label text.
                    graphic = TextFlow().apply {
                        children.addAll(tfs.nodeListFromString(limitation.limit))
                    }
                }
                icon.apply {
                    styleClass.add("material-button")
                    styleClass.add("no-focus")
                    minHeight = 16.0
                    maxHeight = 16.0
                    style = "-fx-min-height: 16.0; -fx-max-height: 16.0;"
                    // Only PARTIAL_RESTRICTION gets the "dark" style class and the text color for
                    // the chevron. Every other level, including unknown ones, uses the icon color.
                    val color = when (limitation.level) {
                        LimitationLevel.PARTIAL_RESTRICTION.name -> {
                            styleClass.add("dark")
                            Theming.colorText
                        }
                        LimitationLevel.INFO.name,
                        LimitationLevel.RESTRICTION.name -> {
                            Theming.colorIcon
                        }
                        else -> {
                            Theming.colorIcon
                        }
                    }
                    // The chevron is 16 px, matching the fixed 16 px min and max height set on the
                    // icon button above.
                    graphic = createMaterialIcon(MaterialDesignC.CHEVRON_LEFT, 16, color)
                    translateY = 5.0
                }

                label {
                    styleClass.add("label-bold")
                    text = resource.getSafeString("dialog.measurement.info.table.column.message")
                }
                textflow {
                    prefWidth = 300.0
                    children.addAll(tfs.nodeListFromString(limitation.message))
                }

                // The help heading, the 3 px spacer region and the help text are added only when
                // help is non-empty.
                if (limitation.help.isNotEmpty()) {
                    region {
                        minHeight = 3.0
                    }
                    label {
                        styleClass.add("label-bold")
                        text = resource.getSafeString("dialog.measurement.info.table.column.help")
                    }
                    textflow {
                        prefWidth = 300.0
                        children.addAll(tfs.nodeListFromString(limitation.help))
                    }
                }
                // The hyperlink appears only when link is non-empty. Its text falls back to the
                // link itself when linkText is empty. Clicking it does nothing when no linkHandler
                // was given.
                if (limitation.link.isNotEmpty()) {
                    hyperlink {
                        text = limitation.linkText.ifEmpty { limitation.link }
                        action { linkHandler?.also { it(limitation.link) } }
                    }
                }

                // The block's receiver starts invisible and unmanaged, so it takes no layout space
                // until something shows it again.
                isVisible = false
                isManaged = false

                // The level's color rules are stored in the header's properties under "color" and
                // appended after the background radius in its inline style. Levels other than
                // PARTIAL_RESTRICTION and RESTRICTION get only the radius.
                title.parent.properties["color"] =
                    if (limitation.level == LimitationLevel.PARTIAL_RESTRICTION.name)
                        "-fx-background-color: -new-color-performance; -fx-text-fill: -new-color-text; -fx-fill: -new-color-text;"
                    else if (limitation.level == LimitationLevel.RESTRICTION.name)
                        "-fx-background-color: -new-color-security; -fx-text-fill: -new-color-icon; -fx-fill: -new-color-icon;"
                    else ""
                title.parent.style =
                    "-fx-background-radius: $defaultCardCSSBackgroundRadiusAll; ${title.parent.properties["color"] ?: ""}"
                // The title gets matching text colors from its own "color" property. The empty
                // string for other levels clears any earlier inline style.
                title.properties["color"] =
                    if (limitation.level == LimitationLevel.PARTIAL_RESTRICTION.name)
                        "-fx-text-fill: -new-color-text; -fx-fill: -new-color-text;"
                    else if (limitation.level == LimitationLevel.RESTRICTION.name)
                        "-fx-text-fill: -new-color-icon; -fx-fill: -new-color-icon;"
                    else ""

                title.style = title.properties["color"]?.toString() ?: ""
                // The graphic is the TextFlow set above, so the level's pseudo-class is applied to
                // the limit text.
                title.graphic?.let { updateCardStyle(it, limitation) }
            }.also {
                // The "limitation" style class and the 1000 px maximum width are applied to the
                // finished card.
                it.card.addClass("limitation")
                it.card.maxWidth = 1000.0
            }
        }

        /**
         * Sets exactly one of the three pseudo-classes and clears the other two, so calling it
         * again on the same node never leaves stale states. PARTIAL_RESTRICTION maps to "info" and
         * RESTRICTION maps to "restriction". INFO, and any other level including "", maps to
         * "default".
         */
        private fun updateCardStyle(
            pane: Node,
            limitation: LimitationEntry
        ) {
            when (limitation.level) {
                LimitationLevel.PARTIAL_RESTRICTION.name -> {
                    pane.pseudoClassStateChanged(PC_LIMIT_INFO, true)
                    pane.pseudoClassStateChanged(PC_LIMIT_RESTRICTION, false)
                    pane.pseudoClassStateChanged(PC_LIMIT_DEFAULT, false)
                }
                LimitationLevel.INFO.name -> {
                    pane.pseudoClassStateChanged(PC_LIMIT_INFO, false)
                    pane.pseudoClassStateChanged(PC_LIMIT_RESTRICTION, false)
                    pane.pseudoClassStateChanged(PC_LIMIT_DEFAULT, true)
                }
                LimitationLevel.RESTRICTION.name -> {
                    pane.pseudoClassStateChanged(PC_LIMIT_INFO, false)
                    pane.pseudoClassStateChanged(PC_LIMIT_RESTRICTION, true)
                    pane.pseudoClassStateChanged(PC_LIMIT_DEFAULT, false)
                }
                else -> {
                    pane.pseudoClassStateChanged(PC_LIMIT_INFO, false)
                    pane.pseudoClassStateChanged(PC_LIMIT_RESTRICTION, false)
                    pane.pseudoClassStateChanged(PC_LIMIT_DEFAULT, true)
                }
            }
        }
    }
}
