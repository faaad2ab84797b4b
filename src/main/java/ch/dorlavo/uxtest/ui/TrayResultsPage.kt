/*
 * Builds the results submenu of the tray menu as a vertical list of three groups: performance,
 * bufferbloat and online data. Each group is a grey sub-header label followed by indented buttons.
 * Each button only passes a TrayMenuTrigger value to the trigger callback, and the back button
 * calls back, so what happens next is decided by whoever supplied those callbacks. build creates
 * the nodes and registers a listener on the injected Resource's locale that re-translates every
 * text. dispose removes that listener again, so it must only run after build has assigned it.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultMenuSubHeaderColor
import ch.dorlavo.library.desktop.core.ui.defaultMenuSubHeaderCSSTextFill
import ch.dorlavo.uxtest.res.translate
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignR
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

/**
 * The base class is given TrayMenuPage.ROOT, whereas this page identifies itself as RESULTS
 * through page and toString.
 */
class TrayResultsPage(
    trayMenu: TrayMenu, back: () -> Unit, goTo: (TrayMenuPage) -> Unit,
    trigger: (TrayMenuTrigger) -> Unit
) : ATrayMenuPage(trayMenu, TrayMenuPage.ROOT, back, goTo, trigger), KoinComponent {

    /**
     * Resolved lazily from Koin on first access, so the first translate call inside build performs
     * the lookup.
     */
    private val resource: Resource by inject()

    /**
     * Assigned only inside build; calling dispose before build throws
     * UninitializedPropertyAccessException because the lateinit value is still unset.
     */
    private lateinit var listener: ChangeListener<Locale>

    override val page: TrayMenuPage = TrayMenuPage.RESULTS

    override fun toString(): String {
        return "RESULTS"
    }

    override fun build(): Node = VBox(6.0).apply {
        // Marks this box to receive any extra vertical space when its parent is a VBox.
        setVgrow(this, Priority.ALWAYS)
        alignment = Pos.TOP_LEFT
        val back = button {
            alignment = Pos.CENTER_LEFT
            // Double.MAX_VALUE lifts the width cap so the containing VBox can stretch the button
            // across its full width, making the whole row clickable, while the height stays capped
            // at 32.
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            setPaddingLeft(10.0)
            setPaddingBottom(10.0)
            graphic = createMaterialIcon(MaterialDesignA.ARROW_LEFT, 16, Theming.colorText)
            text = "dialog.button.back".translate(resource)
            action {
                back.invoke()
            }
        }
        val title = label {
            alignment = Pos.CENTER_LEFT
            styleClass += "label-bold"
            setPaddingLeft(10.0)
            text = "root.results.title".translate(resource)
        }
        // Sub-headers are coloured through an inline style using the shared menu sub-header fill,
        // and their 16-pixel icon uses the matching colour value, so text and icon stay in the
        // same tint.
        val performance = label {
            alignment = Pos.CENTER_LEFT
            style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
            setPaddingLeft(10.0)
            graphic = createMaterialIcon(
                MaterialDesignS.SPEEDOMETER,
                16,
                defaultMenuSubHeaderColor
            )
            text = "menu.results.performance".translate(resource)
        }
        val performanceDetails = button {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            // A left padding of 30, against 10 on the sub-header labels, indents each entry
            // beneath its group heading.
            setPaddingLeft(30.0)
            text = "menu.results.details".translate(resource)
            action {
                // Only reports the request through trigger; this page neither opens nor loads any
                // result itself.
                trigger.invoke(TrayMenuTrigger.PERFORMANCE_RESULTS)
            }
        }
        val performanceLast = button {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            setPaddingLeft(30.0)
            // Both "last result" buttons use the key measurement.messages.details, so they show
            // identical text and are told apart only by the sub-header above them.
            text = "measurement.messages.details".translate(resource)
            action {
                trigger.invoke(TrayMenuTrigger.LAST_PERFORMANCE_RESULT)
            }
        }
        // Divides the performance group from the bufferbloat group; the separator is added again
        // before the online data group.
        children += cardContentSeparator
        val bufferbloat = label {
            alignment = Pos.CENTER_LEFT
            style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
            setPaddingLeft(10.0)
            graphic = createMaterialIcon(
                MaterialDesignR.ROUTER_NETWORK,
                16,
                defaultMenuSubHeaderColor
            )
            text = "menu.results.bufferBloat".translate(resource)
        }
        val bufferbloatDetails = button {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            setPaddingLeft(30.0)
            text = "menu.results.bufferBloat.details".translate(resource)
            action {
                trigger.invoke(TrayMenuTrigger.BUFFERBLOAT_RESULTS)
            }
        }
        val bufferbloatLast = button {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            setPaddingLeft(30.0)
            text = "measurement.messages.details".translate(resource)
            action {
                trigger.invoke(TrayMenuTrigger.LAST_BUFFERBLOAT_RESULT)
            }
        }
        children += cardContentSeparator
        // Uses the same ROUTER_NETWORK icon as the bufferbloat header.
        val onlineData = label {
            alignment = Pos.CENTER_LEFT
            style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
            setPaddingLeft(10.0)
            graphic = createMaterialIcon(
                MaterialDesignR.ROUTER_NETWORK,
                16,
                defaultMenuSubHeaderColor
            )
            text = "menu.results.online".translate(resource)
        }
        val onlineDataAnalysis = button {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            setPaddingLeft(30.0)
            // These entries use keys from the menu.appInfo namespace rather than menu.results.
            text = "menu.appInfo.analysis".translate(resource)
            action {
                trigger.invoke(TrayMenuTrigger.ONLINE_DATA_ANALYSIS)
            }
        }
        val onlineDataPublicStats = button {
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            maxHeight = 32.0
            styleClass += "menu"
            setPaddingLeft(30.0)
            text = "menu.appInfo.publicStats".translate(resource)
            action {
                trigger.invoke(TrayMenuTrigger.ONLINE_DATA_PUBLIC_STATS)
            }
        }
        // Re-translate all texts when the locale changes
        listener = ChangeListener<Locale> { _, _, _ ->
            back.text = "dialog.button.back".translate(resource)
            // The lambda ignores its old and new locale arguments and simply re-reads every key
            // from resource. Each key here must match the one used when the node was built, and a
            // newly added control needs its key in both places or it keeps the old language.
            title.text = "root.results.title".translate(resource)
            performance.text = "menu.results.performance".translate(resource)
            performanceDetails.text = "menu.results.details".translate(resource)
            performanceLast.text = "measurement.messages.details".translate(resource)
            bufferbloat.text = "menu.results.bufferBloat".translate(resource)
            bufferbloatDetails.text = "menu.results.bufferBloat.details".translate(resource)
            bufferbloatLast.text = "measurement.messages.details".translate(resource)
            onlineData.text = "menu.results.online".translate(resource)
            onlineDataAnalysis.text = "menu.appInfo.analysis".translate(resource)
            onlineDataPublicStats.text = "menu.appInfo.publicStats".translate(resource)
        }
        // Registered once per build call; the listener captures the nodes created in this call.
        resource.localeProperty().addListener(listener)
    }

    /**
     * Detaches the listener so later locale changes no longer update, or keep references to, this
     * page's nodes.
     */
    override fun dispose() {
        resource.localeProperty().removeListener(listener)
    }

}
