/*
 * Stands in for a measurement phase without doing any measurement work. start only logs the
 * current phase at debug level. When an artificial delay is configured, it also suspends for that
 * many milliseconds before returning. start itself calls neither the state callback nor the
 * message callback.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.util.createLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier

class NoOpPhaseRunner<PHASE: MeasurementPhase, STATE: MeasurementState<PHASE>>(
    stateUpdate: (MeasurementState<PHASE>) -> Unit,
    messageUpdate: (String) -> Unit,
    private val artificialDelayInMillis: Long? = null,
) : MeasurementPhaseRunner<PHASE, STATE>(
    stateUpdate = stateUpdate,
    messageUpdate = messageUpdate,
) {
    private val logger: Logger by lazy { createLogger(this) }

    override suspend fun start(state: STATE) {
        coroutineScope {
            if (artificialDelayInMillis != null) {
                logger.debug(Supplier { "[${state.currentPhase}] Executing dummy phase runner with a delay of $artificialDelayInMillis millis." })
                // delay suspends instead of blocking the thread, so a cancelled scope ends the
                // wait early; a zero or negative value returns at once.
                delay(artificialDelayInMillis.toDuration(DurationUnit.MILLISECONDS))
            } else {
                logger.debug(Supplier { "[${state.currentPhase}] Executing dummy phase runner." })
            }
        }
    }
}
