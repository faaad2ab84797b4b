/*
 * Resolves an OverlayDialog from Koin each time it is invoked, so holding an instance defers the
 * lookup until a dialog is actually needed.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class OverlayDialogLookup(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> OverlayDialog {
  /**
   * Nothing is cached, so each call repeats the lookup and a factory definition gives a new dialog
   * per call.
   */
  override fun invoke(): OverlayDialog {
    // Scoped components resolve from their own scope, all others from the root scope.
    return if (owner is KoinScopeComponent) {
      // The qualifier and parameter supplier pass straight to Koin, where null means the
      // unqualified definition with no parameters.
      owner.scope.get<OverlayDialog>(OverlayDialog::class, qualifier, parameters)
    } else {
      owner
          .getKoin()
          .scopeRegistry
          .rootScope
          .get<OverlayDialog>(OverlayDialog::class, qualifier, parameters)
    }
  }
}
