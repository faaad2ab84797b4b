/*
 * Defers resolving AppData from Koin until the object is called, so each invoke performs a fresh
 * scope lookup using the stored qualifier and parameter factory.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AppDataLookup(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppData {
  override fun invoke(): AppData {
    // Scoped components resolve from their own scope, all others from the root scope.
    return if (owner is KoinScopeComponent) {
      // Koin throws at this call, not at construction, if no matching AppData definition exists.
      owner.scope.get<AppData>(AppData::class, qualifier, parameters)
    } else {
      owner
          .getKoin()
          .scopeRegistry
          .rootScope
          .get<AppData>(AppData::class, qualifier, parameters)
    }
  }
}
