package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class ResourceInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.library.desktop.core.res.Resource {
    /**
     * A null qualifier selects the unqualified Resource definition; if none is registered, Koin
     * throws instead of returning null.
     */
    override fun invoke(): ch.dorlavo.library.desktop.core.res.Resource {
        val r = receiver
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.library.desktop.core.res.Resource>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.library.desktop.core.res.Resource>(qualifier, parameters)
  }
    }
}
