/*
 * Base for tray menu pages. Subclasses name their page and build a JavaFX node, and they navigate
 * through the back, goTo and trigger callbacks they are given.
 */
package ch.dorlavo.uxtest.ui

import javafx.scene.Node

abstract class ATrayMenuPage(
    val trayMenu: TrayMenu,
    val previous: TrayMenuPage?,
    val back: () -> Unit,
    val goTo: (TrayMenuPage) -> Unit,
    val trigger: (TrayMenuTrigger) -> Unit,
) {
    abstract val page: TrayMenuPage
    abstract fun build(): Node
    open fun dispose() {}
}
