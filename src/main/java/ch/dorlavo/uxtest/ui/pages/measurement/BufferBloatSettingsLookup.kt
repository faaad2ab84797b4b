package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.uxtest.model.BufferBloatSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the settings from the component's own scope, or from the root scope otherwise
class BufferBloatSettingsLookup(
    private val thisInject: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> { override fun invoke(): Any? = thisInject.let { component ->
    when (component) {
        is KoinScopeComponent -> component.scope.get(BufferBloatSettings::class, qualifier, parameters)
        else -> component.getKoin().scopeRegistry.rootScope.get(BufferBloatSettings::class, qualifier, parameters)
    }
} }
