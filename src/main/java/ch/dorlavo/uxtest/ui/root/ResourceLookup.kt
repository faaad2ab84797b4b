/*
 * Resolves the desktop library Resource through Koin lazily: each invoke queries either the
 * owner's scope or the root scope, forwarding the stored qualifier and parameter factory
 * unchanged.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ResourceLookup(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Resource {
  override fun invoke(): Resource {
    // Scoped components resolve from their own scope, all others from the root scope.
    return if (owner is KoinScopeComponent) {
      // The parameter factory, if given, is passed on for Koin to call during resolution.
      owner.scope.get<Resource>(Resource::class, qualifier, parameters)
    } else {
      owner
          .getKoin()
          .scopeRegistry
          .rootScope
          .get<Resource>(Resource::class, qualifier, parameters)
    }
  }
}
