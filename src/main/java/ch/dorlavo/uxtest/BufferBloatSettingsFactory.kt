package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.model.BufferBloatSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Used as a lazy initializer. Every call does a new lookup, and the qualifier and parameters are
 * passed on unchanged; null means none.
 */
internal class BufferBloatSettingsFactory(
  private val receiver: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
  // Resolves from the component's own scope when it has one, otherwise from the root scope
  override operator fun invoke(): Any? = when (receiver) {
    is KoinScopeComponent -> receiver.scope.get<BufferBloatSettings>(qualifier, parameters)
    else -> receiver.getKoin().scopeRegistry.rootScope.get<BufferBloatSettings>(qualifier, parameters)
  }
}
