package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class PerformanceServiceInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.performance.PerformanceService {
    /**
     * Holds the receiver rather than a resolved service, so construction does no lookup and cannot
     * fail; errors surface on invoke.
     */
    override fun invoke(): ch.dorlavo.uxtest.performance.PerformanceService {
        val r = receiver
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.uxtest.performance.PerformanceService>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.uxtest.performance.PerformanceService>(qualifier, parameters)
  }
    }
}
