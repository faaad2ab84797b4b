// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.res.Resource
import javafx.scene.Node
import javafx.scene.control.Control
import javafx.scene.control.Labeled

private const val TOOLTIP_KEY = "ui.updateTooltip"

private fun sizedTooltip(text: String, size: FXSize?) = Tooltip(text).apply {
    size?.min?.let { minWidth = it.toDouble() }
    size?.pref?.let { prefWidth = it.toDouble() }
    size?.max?.let { maxWidth = it.toDouble() }
}

/** Sets the text translated from [key] (formatted with [args]); with [tooltipKey], also a tooltip of that text. */
fun Labeled.updateText(resource: Resource, key: String, tooltipKey: String? = null, tooltipSize: FXSize? = null, vararg args: Any?) {
    text = resource.getSafeString(key, *args.map { it ?: "null" }.toTypedArray())
    if (tooltipKey != null) tooltip = sizedTooltip(resource.getSafeString(tooltipKey), tooltipSize)
}

/** Gives the node a tooltip translated from [key] (formatted with [args]), replacing the one set here before. */
fun Node.updateTooltip(resource: Resource, key: String, size: FXSize? = null, vararg args: Any) {
    val tooltip = sizedTooltip(resource.getSafeString(key, *args), size)
    if (this is Control) {
        this.tooltip = tooltip
    } else {
        (properties[TOOLTIP_KEY] as? javafx.scene.control.Tooltip)?.let { javafx.scene.control.Tooltip.uninstall(this, it) }
        properties[TOOLTIP_KEY] = tooltip
        installTooltip(tooltip)
    }
}

fun updateTooltip(node: Node, resource: Resource, key: String) = node.updateTooltip(resource, key)
