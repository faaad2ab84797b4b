/*
 * Acts as a lazy supplier of AppSettings: construction only captures the Koin component, qualifier
 * and parameter factory, and every invoke resolves a definition from the scope chosen at that
 * moment.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AppSettingsLookup(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppSettings {
  override fun invoke(): AppSettings {
    // Scoped components resolve from their own scope, all others from the root scope.
    return if (owner is KoinScopeComponent) {
      // Qualifier and parameters pass through unchanged; a null qualifier selects the unqualified
      // definition.
      owner.scope.get<AppSettings>(AppSettings::class, qualifier, parameters)
    } else {
      owner
          .getKoin()
          .scopeRegistry
          .rootScope
          .get<AppSettings>(AppSettings::class, qualifier, parameters)
    }
  }
}
