/*
 * Drives the network-limitations dialog by rebuilding a list of collapsible limitation cards from
 * a measurement's network information, optionally adding a reachability limitation, and keeping
 * the dialog title in the current language. Call init after construction to register the locale
 * listener and set the title, and dispose to remove that listener. Each update clears the pane and
 * the card helper's list before adding cards, so it can run repeatedly. Links in cards go through
 * openLink, which sends an analytics event before opening the URL.
 */
package ch.dorlavo.uxtest.ui.pages.performance.limits

import ch.dorlavo.library.desktop.core.fx.add
import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.ToggleCardHelper
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.speedtest.library.utils.createLogger
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.measurement.toNetworkLimitation
import ch.dorlavo.uxtest.model.toNetLimitation
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.utils.gotoUrl
import javafx.beans.value.ChangeListener
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

/**
 * @property closeHandler Callback invoked when the user wants to close the dialog
 */
class LimitationsDialogController(
    ui: LimitationsDialog,
    private val closeHandler: (ui: LimitationsDialog) -> Unit
) : UIController<LimitationsDialog>(ui), KoinComponent {

    private val resource: Resource by inject()

    /**
     * Listener that updates localized strings in the dialog.
     */
    private val languageListener = ChangeListener<Locale?> { _, _, _ ->
        updateLanguage()
    }

    /**
     * Generator and handler for "card toggles".
     */
    private val toggleCardHelper: ToggleCardHelper by lazy {
        // Built on first access, normally the cards.clear() call in update, and scoped to the
        // dialog's scroll node.
        ToggleCardHelper(group = ui.scroll)

    }

    private fun toggleCard(
        event: MouseEvent?,
        header: HBox,
        content: VBox,
        forceHide: Boolean? = null,
        noAnimation: Boolean = false
    ) = toggleCardHelper.toggleCard(event, header, content, forceHide, noAnimation)

    /**
     * Rebuild the limitation cards of the dialog.
     * @param netInfo The network information from the current measurement
     * @param reachabilityStatus Reachability result, added as limitation when no other blocking limitation exists
     */
    internal fun update(
        netInfo: NetworkInformationTask?,
        reachabilityStatus: ReachabilityCheck.Status?
    ) {
        ui.contentPane.clear()
        // The pane and the helper's list are cleared together so the helper tracks only visible
        // cards, and the size == 1 check below counts only this rebuild's cards.
        toggleCardHelper.cards.clear()

        val limit = netInfo?.interfaceInformation?.limit

        // True only when netInfo and its limit list both exist and no limit has code NLE00001,
        // NLE00002 or NLE00003. A null netInfo or null list gives false, so no reachability
        // limitation is added.
        val noLimit = netInfo != null && limit != null && !(limit.any { l ->
            l.code == NetworkLimitationCode.NLE00001 ||
                l.code == NetworkLimitationCode.NLE00002 ||
                l.code == NetworkLimitationCode.NLE00003
        })

        if (noLimit && reachabilityStatus != null) {
            netInfo?.interfaceInformation?.let { netInfo ->
                reachabilityStatus.toNetworkLimitation().also { l ->
                    createLogger(this).debug("Added reachability limitation: {}", l.toNetLimitation())
                    // The limitation is added to the interface information object itself, before
                    // entries are read from netInfo below.
                    netInfo.addLimit(l)
                }
            }
        }

        // Sorting with COMPARATOR decides which card comes first and is therefore opened by
        // default.
        LimitationEntry.getEntries(netInfo)
            .sortedWith(LimitationEntry.COMPARATOR)
            .forEach {
                // root is the title's grandparent only if it is a Pane, otherwise null. Header
                // clicks toggle without animation.
                LimitationEntry.buildLimitationCard(
                    limitation = it,
                    root = ui.dialogTitle.parent.parent as? Pane?,
                    linkHandler = ::openLink,
                    onHeaderClickHandler = { e, header, content -> toggleCard(e, header, content, noAnimation = true) }
                ).also { card ->
                    ui.contentPane.add(card.card)
                    toggleCardHelper.cards += card
                    // Force opening of the first card
                    if (toggleCardHelper.cards.size == 1) {
                        // Opened with a null event, as no click triggered it.
                        toggleCardHelper.toggleCardContent(null, card.header, card.content, noAnimation = true)
                    }
                }
            }
    }

    /**
     * Close the dialog
     */
    internal fun close() = closeHandler(ui)

    internal fun getMessageText() = resource.getSafeString("dialog.measurement.info.table.column.message")
    internal fun getHelpText() = resource.getSafeString("dialog.measurement.info.table.column.help")

    /**
     * Helper that opens a link in the browser.
     */
    internal fun openLink(link: String) {
        // The link is attached as "value" and the event is sent before the browser opens.
        AnalyticsService.APP_LINK_CLICKED.addData("value", link).apply {
            send()
        }
        link.gotoUrl()
    }

    fun init() {
        // The listener is kept in a field so dispose can remove this same instance.
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    private fun updateLanguage() {
        ui.dialogTitle.text = resource.getSafeString("dialog.measurement.info.label.title")
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }
}
