/*
 * Builds a small VPN indicator, a centered stack of a white shield behind a slightly larger themed
 * shield-key icon, with a plain-text tooltip from translated strings. buildVPNIconStack returns it
 * only when vpnDetected() holds and null otherwise, so callers can skip the slot. Each
 * vpnIconStack call creates a new pane and resolves its dependencies through Koin.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.vpnDetected
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.text.Text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

fun NetworkInformation.buildVPNIconStack(): Node? =
    if (vpnDetected()) vpnIconStack() else null

fun vpnIconStack(): StackPane {
    // Top-level functions are no KoinComponent, so dependencies are resolved through throwaway components
    val resource = object : KoinComponent {
        val value: Resource by inject()
    }.value
    val tfs = object : KoinComponent {
        val value: TextFlowService by inject()
    }.value

    val pane = StackPane().apply {
        // Tying managed to visible means hiding the pane also frees its layout space.
        managedProperty().bind(visibleProperty())
        alignment = Pos.CENTER
    }

    val bg = createMaterialIcon(MaterialDesignS.SHIELD, 10, Color.WHITE)
    val fg = createMaterialIcon(MaterialDesignS.SHIELD_KEY, 12, Theming.colorPerformance)

    StackPane.setAlignment(bg, Pos.CENTER)
    StackPane.setAlignment(fg, Pos.CENTER)

    pane.children.addAll(bg, fg)

    // Observe theme changes
    Theming.themeProperty.subscribeCompat { theme ->
        bg.fill = if (theme.isDark) Color.WHITE else Theming.colorText
        // Runs on each theme change, swapping both fills between dark and light variants.
        fg.fill = if (theme.isDark) Theming.colorPerformanceDark else Theming.colorPerformance
    }

    // Prepare tooltip for VPN information
    val title = tfs.nodeListFromString(
        "dialog.measurement.info.label.title.NLE06001".translateWith(resource)
    ).filterIsInstance<Text>().joinToString(" ") { it.text }
    val msg = tfs.nodeListFromString(
        "dialog.measurement.info.label.msg.NLE06001".translateWith(resource)
    ).filterIsInstance<Text>().joinToString(" ") { it.text }
    // A blank line separates title from message, and the width is capped at 480.
    pane.installTooltip(Tooltip("$title\n\n$msg").apply { maxWidth = 480.0 })

    return pane
}
