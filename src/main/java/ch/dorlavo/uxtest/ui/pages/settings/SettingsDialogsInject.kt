/*
 * Looks up a SettingsDialogs from Koin each time it is invoked and serves as a () ->
 * SettingsDialogs supplier. A KoinScopeComponent resolves through its own scope, and any other
 * component resolves through the root scope of its Koin instance.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

//region - className: SettingsDialogs
class SettingsDialogsInject(
	private val thisInject: KoinComponent,
	qualifier: Qualifier? = null,
	parameter: (() -> ParametersHolder)? = null,
) : Function0<SettingsDialogs> {
	/**
	 * These are fixed at construction; null means an unqualified lookup without injection
	 * parameters.
	 */
	private val qualifier: Qualifier?
	private val parameter: (() -> ParametersHolder)?

	init {
		this.qualifier = qualifier
		this.parameter = parameter
	}

	override fun invoke(): SettingsDialogs {
		return if (thisInject is KoinScopeComponent) {
			val scope: Scope = thisInject.scope
			scope.get<SettingsDialogs>(SettingsDialogs::class, qualifier, parameter)
		} else {
			// Not scoped: resolve from the root scope of the component's Koin instance
			val koin: Koin = thisInject.getKoin()
			val scope: Scope = koin.scopeRegistry.rootScope
			scope.get<SettingsDialogs>(SettingsDialogs::class, qualifier, parameter)
		}
	}
}
//endregion
