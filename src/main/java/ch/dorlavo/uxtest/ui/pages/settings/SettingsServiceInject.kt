/*
 * Supplies a SettingsService from Koin on each invoke, keeping the qualifier and parameter factory
 * given at construction for every lookup. The scope is chosen per call: a scope component uses its
 * own scope, and any other component uses its Koin root scope.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.services.SettingsService
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

//region - className: SettingsService
class SettingsServiceInject(
	private val thisInject: KoinComponent,
	qualifier: Qualifier? = null,
	parameter: (() -> ParametersHolder)? = null,
) : Function0<SettingsService> {
	private val qualifier: Qualifier?
	private val parameter: (() -> ParametersHolder)?

	init {
		this.qualifier = qualifier
		this.parameter = parameter
	}

	override fun invoke(): SettingsService {
		// The type check runs on every call rather than once, so each lookup takes the current
		// scope of the component.
		return if (thisInject is KoinScopeComponent) {
			val scope: Scope = thisInject.scope
			scope.get<SettingsService>(SettingsService::class, qualifier, parameter)
		} else {
			// Not scoped: resolve from the root scope of the component's Koin instance
			val koin: Koin = thisInject.getKoin()
			val scope: Scope = koin.scopeRegistry.rootScope
			scope.get<SettingsService>(SettingsService::class, qualifier, parameter)
		}
	}
}
//endregion
