/*
 * Builds DefaultDialog buttons through its factory methods, passes each to addChildIfPossible on
 * the receiving EventTarget, and returns the button so callers can adjust it further.
 */
@file:JvmName("DefaultDialogKt")

package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import javafx.event.EventTarget
import javafx.scene.control.Button
import org.kordamp.ikonli.Ikon

fun EventTarget.addDefaultDialogAdditionalMinimizedHeaderButton(
    id: String? = null,
    icon: Ikon? = null,
    op: Button.() -> Unit = {}
) : Button {
    return DefaultDialog.createAdditionalMinimizedHeaderButton(id, icon, op).also { addChildIfPossible(it) }
}

fun EventTarget.addDefaultDialogFooterButton(
    id: String? = null,
    maximized: Boolean = false,
    icon: Ikon? = null,
    op: Button.() -> Unit = {}
) : Button {
    // The maximized flag is forwarded unchanged to createFooterButton.
    return DefaultDialog.createFooterButton(id, maximized, icon, op).also { addChildIfPossible(it) }
}
