/*
 * Resolves a ServerListService from Koin on every call. Because it implements Function0, an
 * instance fits wherever a () -> ServerListService is expected. The optional qualifier and
 * parameter factory are captured once and forwarded unchanged to each lookup.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.services.ServerListService
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

//region - className: ServerListService
class ServerListServiceInject(
	private val thisInject: KoinComponent,
	qualifier: Qualifier? = null,
	parameter: (() -> ParametersHolder)? = null,
) : Function0<ServerListService> {
	private val qualifier: Qualifier?
	private val parameter: (() -> ParametersHolder)?

	init {
		this.qualifier = qualifier
		this.parameter = parameter
	}

	override fun invoke(): ServerListService {
		// A scope component resolves through its own scope, so its scoped bindings are visible.
		// Nothing is cached here, so every invoke performs a new lookup.
		return if (thisInject is KoinScopeComponent) {
			val scope: Scope = thisInject.scope
			scope.get<ServerListService>(ServerListService::class, qualifier, parameter)
		} else {
			// Not scoped: resolve from the root scope of the component's Koin instance
			val koin: Koin = thisInject.getKoin()
			val scope: Scope = koin.scopeRegistry.rootScope
			scope.get<ServerListService>(ServerListService::class, qualifier, parameter)
		}
	}
}
//endregion
