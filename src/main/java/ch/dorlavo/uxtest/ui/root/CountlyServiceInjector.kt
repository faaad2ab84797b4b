package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class CountlyServiceInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.services.CountlyService {
    /**
     * Each call resolves again, so callers holding this object get whatever the definition yields
     * then, not an instance fixed at construction.
     */
    override fun invoke(): ch.dorlavo.uxtest.services.CountlyService {
        val r = receiver
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.uxtest.services.CountlyService>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.uxtest.services.CountlyService>(qualifier, parameters)
  }
    }
}
