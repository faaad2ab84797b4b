package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class AnalyticsServiceInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.services.AnalyticsService {
    /**
     * The parameters lambda is handed to Koin unevaluated, so it can produce fresh values on each
     * resolution.
     */
    override fun invoke(): ch.dorlavo.uxtest.services.AnalyticsService {
        val r = receiver
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.uxtest.services.AnalyticsService>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.uxtest.services.AnalyticsService>(qualifier, parameters)
  }
    }
}
