package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class BufferBloatServiceInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.bufferbloat.BufferBloatService {
    /**
     * Implementing () -> BufferBloatService lets this object go wherever a provider function is
     * expected; each invocation performs its own Koin lookup.
     */
    override fun invoke(): ch.dorlavo.uxtest.bufferbloat.BufferBloatService {
        val r = receiver
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.uxtest.bufferbloat.BufferBloatService>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.uxtest.bufferbloat.BufferBloatService>(qualifier, parameters)
  }
    }
}
