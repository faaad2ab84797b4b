/*
 * Holds an in-memory table of measurements and acts as its own coroutine scope, built on a
 * dispatcher given at construction.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.fireProcess
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.utils.Constants
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import javax.sql.DataSource
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent

/**
 * The scope is made by CoroutineScope(dispatcher), which adds a Job, so anything launched on this
 * object runs on that dispatcher and is cancelled together. uiDispatcher equals dispatcher unless
 * a caller passes another one.
 */
class ImportExportService(
    private val performanceDB: InMemoryTable<Measurements>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val uiDispatcher: CoroutineDispatcher = dispatcher,
) : CoroutineScope by CoroutineScope(dispatcher), KoinComponent {
}
