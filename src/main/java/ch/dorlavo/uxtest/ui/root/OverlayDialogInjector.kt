/*
 * Supplies an OverlayDialog as a no-argument function, looking it up through Koin on every call
 * with the stored qualifier and parameter factory.
 */
package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class OverlayDialogInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog {
    override fun invoke(): ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog {
        val r = receiver
  // Both branches pass the same qualifier and parameters, so only the scope searched differs
  // between them.
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog>(qualifier, parameters)
  }
    }
}
