/*
 * Obtains the OverlayDialog from Koin on each invocation and serves as the initializer function
 * for lazily injected dialogs.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class OverlayDialogInjector(
    thisInject: KoinComponent,
    qualifier: Qualifier?,
    parameters: (() -> ParametersHolder)?
) : Function0<ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog> {
    private val thisInject: KoinComponent = thisInject

    private val qualifier: Qualifier? = qualifier

    private val parameters: (() -> ParametersHolder)? = parameters

    /**
     * When the component is a KoinScopeComponent, the dialog comes from that component's own
     * scope. Otherwise it comes from the root scope registered with the component's Koin instance.
     * The qualifier and parameter supplier from the constructor are forwarded in both cases.
     */
    override operator fun invoke(): OverlayDialog = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(
            OverlayDialog::class,
            qualifier, parameters
        )
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(OverlayDialog::class, qualifier, parameters)
    }
}
