/*
 * Registers the two measurement services as Koin singletons and also exposes them together as one
 * list, performance first.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.performance.PerformanceService
import org.koin.core.module.Module
import org.koin.dsl.module

enum class MeasurementType {
    PERFORMANCE,
    BUFFER_BLOAT;

    companion object {
        val measurementModule: Module = module {
            single { PerformanceService() }
            single { BufferBloatService() }

            // get resolves the singletons above, so the list holds those same instances.
            single<List<MeasurementService<*>>> {
                listOf(get<PerformanceService>(), get<BufferBloatService>())
            }
        }
    }
}
