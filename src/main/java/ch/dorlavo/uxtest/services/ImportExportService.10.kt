/*
 * Declares a service that holds a DataSource and, by delegation, runs its coroutines in the
 * injected application scope.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.measurement.MeasurementType
import javax.sql.DataSource
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

/**
 * Delegating CoroutineScope to applicationScope lets launch and async here use the application's
 * context.
 */
class ImportExportService(
    private val applicationScope: CoroutineScope,
    private val dataSource: DataSource
) : CoroutineScope by applicationScope, KoinComponent {
}
