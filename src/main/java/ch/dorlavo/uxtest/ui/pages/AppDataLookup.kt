/*
 * Supplies AppData from Koin on every invocation, using the optional qualifier and parameter
 * factory given at construction.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppDataLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppData {

    override fun invoke(): AppData {
        // Scope-owning receivers resolve from their own scope; others use the root scope of the
        // Koin instance they belong to.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<AppData>(AppData::class, qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<AppData>(
                AppData::class,
                qualifier,
                parameters
            )
        }
    }
}
