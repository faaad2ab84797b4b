/*
 * Supplies a BufferBloatService on demand, asking Koin on every invoke, so the choice between the
 * owner's scope and the root scope happens per call, not once.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BufferBloatServiceLookup(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> BufferBloatService {
  override fun invoke(): BufferBloatService {
    // Scoped components resolve from their own scope, all others from the root scope.
    return if (owner is KoinScopeComponent) {
      owner.scope.get<BufferBloatService>(BufferBloatService::class, qualifier, parameters)
    } else {
      // Non-scoped owners go through the Koin scope registry to the root scope, where global
      // definitions live.
      owner
          .getKoin()
          .scopeRegistry
          .rootScope
          .get<BufferBloatService>(BufferBloatService::class, qualifier, parameters)
    }
  }
}
