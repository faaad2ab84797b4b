/*
 * Resolves the OverlayDialog from Koin whenever invoked, so a caller can defer the lookup until
 * the dialog is needed.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class OverlayDialogLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> OverlayDialog {
    override fun invoke(): OverlayDialog {
        // Checking for KoinScopeComponent first lets a scoped receiver see its scope's
        // definitions; a plain KoinComponent reaches only the root scope.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<OverlayDialog>(OverlayDialog::class, qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<OverlayDialog>(OverlayDialog::class, qualifier, parameters)
        }
    }
}
