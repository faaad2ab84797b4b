/*
 * Builds a 16-pixel transparent help-icon button whose click runs op, which does nothing by
 * default.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import org.kordamp.ikonli.materialdesign2.MaterialDesignH

fun createHelpButton(op: () -> Unit = {}) =
    createMaterialButton(MaterialDesignH.HELP_CIRCLE, size = 16) {
        styleClass += listOf("button-transparent", "menu-ltd-effect")
        // Matching min and max sizes pin the button at 16 by 16, so layouts can't stretch or
        // shrink it.
        setMinSize(16.0, 16.0)
        setMaxSize(16.0, 16.0)
        action {
            op()
        }
    }
