package ch.dorlavo.uxtest.ui.root

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class SettingsServiceInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.services.SettingsService {
    override fun invoke(): ch.dorlavo.uxtest.services.SettingsService {
        val r = receiver
  // The scope check runs on each call; a receiver without its own scope always resolves
  // SettingsService from the root scope.
  return if(r is org.koin.core.component.KoinScopeComponent) {
    r.scope.get<ch.dorlavo.uxtest.services.SettingsService>(qualifier, parameters)
  } else {
    r.getKoin().scopeRegistry.rootScope.get<ch.dorlavo.uxtest.services.SettingsService>(qualifier, parameters)
  }
    }
}
