/*
 * Shows the license in an overlay dialog: a License view is built whose callback closes the dialog
 * and then passes the user's choice on to the caller, and that view is placed in a card titled
 * with the translated user-agreement text.
 */
package ch.dorlavo.uxtest.ui.root.licence

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.uxtest.res.translate

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

object LicenseDialog : KoinComponent {
    private val resource by inject<Resource>()

    private val sizeWidth get() = FXSize(720, 720, 720)
    private val sizeHeight get() = FXSize(500, 500, 500)

    /**
     * Shows a dialog with the user agreement.
     */
    fun show(licenseAccepted: Boolean = false, onAccept: (Boolean) -> Unit) {
        // Declared without a value so the inline apply block can assign it before show runs the
        // card builder that reads it.
        val ui: License
        get<OverlayDialog> { parametersOf(false) }.apply {
            ui = License(licenseAccepted) { accept ->
                close { accept }
                onAccept(accept)
            }
        }.show<Any>(FXSize(640, max = 640), FXSize(480, max = 480)) {
            // The card itself does not scroll, so scrolling happens in the license view, where
            // reaching the bottom unlocks accepting.
            createCardPane(
                translate("menu.about.userAgreement", resource),
                fillWidth = true,
                scrollable = false,
                fillHeight = true
            ) { title, _ ->
                children.add(ui.initAndBuild())
            }.card
        }
    }

}
