/*
 * Supplies the speedtest library with SpeedTestFxLogger loggers, registered as a Koin singleton
 * that is built only on first lookup.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.util.SpeedTestFxLogger
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import org.koin.dsl.module

class SpeedtestLoggerService : ch.dorlavo.speedtest.library.utils.SpeedtestLoggerService {
    companion object {
        val module = module(createdAtStart = false) {
            single<ch.dorlavo.speedtest.library.utils.SpeedtestLoggerService> { SpeedtestLoggerService() }
        }
    }

    /**
     * Each call builds a new logger; nothing is cached per class or name.
     */
    override fun getLogger(clazz: Class<*>): SpeedtestLogger = SpeedTestFxLogger(clazz)
    override fun getLogger(name: String): SpeedtestLogger = SpeedTestFxLogger(name)
}
