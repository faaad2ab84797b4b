package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class AppSettingsInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.model.AppSettings {
    /**
     * Looks up on every call and caches nothing; a single definition returns the same AppSettings
     * each time, a factory a new one.
     */
    override fun invoke(): ch.dorlavo.uxtest.model.AppSettings {
        val r = receiver
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.uxtest.model.AppSettings>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.uxtest.model.AppSettings>(qualifier, parameters)
  }
    }
}
