/*
 * Supplies the speedtest library's logger service by creating a new SpeedTestFxLogger on each
 * getLogger call, and a Koin module binds one shared instance of it.
 */
package ch.dorlavo.uxtest.utils

import ch.dorlavo.performanceapplet.fx.util.SpeedTestFxLogger
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import org.koin.dsl.module

class SpeedtestLoggerService : ch.dorlavo.speedtest.library.utils.SpeedtestLoggerService {

    override fun getLogger(clazz: Class<*>): SpeedtestLogger {
        return SpeedTestFxLogger(clazz)
    }

    override fun getLogger(name: String): SpeedtestLogger {
        return SpeedTestFxLogger(name)
    }

    companion object {
        val module = module {
            // The interface is written out in full because this class has the same simple name;
            // binding under it lets code asking for the interface receive this class.
            single<ch.dorlavo.speedtest.library.utils.SpeedtestLoggerService> { SpeedtestLoggerService() }
        }
    }
}
