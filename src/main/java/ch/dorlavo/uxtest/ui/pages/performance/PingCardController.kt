/*
 * Keeps one TCP RTT or ICMP performance card in step with the measurement service's state flow and
 * the current locale. init checks the phase, starts collecting states on the JavaFX thread and
 * relabels the card on every locale change. Each state passes through onStateChange: during SETUP
 * it resets values and the failure style, and while this card's phase runs it fills labels through
 * fillValues. Any other state only clears the running style.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.pages.measurement.setMillisFromNanos
import ch.dorlavo.uxtest.ui.pages.measurement.setPacketLoss
import javafx.css.PseudoClass
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PingCardController(ui: PingCard, val phase: PerformancePhase) : UIController<PingCard>(ui), KoinComponent {
  companion object {
    /**
     * init rejects any phase not in this list, so the later when branches only need these two
     * cases.
     */
    private val supportedPhases = listOf(
      PerformancePhase.TCP_RTT,
      PerformancePhase.ICMP
    )
  }
  
  private val logger by lazy { createLogger(this) }
  
  private val resource: Resource by inject()
  private val measurement: PerformanceService by inject()
  
  private val running = PseudoClass.getPseudoClass("running")
  private val failure = PseudoClass.getPseudoClass("failure")

  fun init() {
    // The check runs before the collector and locale listener are registered, so a rejected card
    // subscribes to nothing.
    if (!supportedPhases.contains(phase)) {
      val message = "Attempted to initialize this card for phase $phase. But it only supports: ${supportedPhases.joinToString(", ")}"
      logger.error(message)
      throw IllegalArgumentException(message)
    }

    CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
      // A value that is not a PerformanceState becomes null, which skips both update branches and
      // only clears the running style.
      measurement.stateFlow.collectLatest { onStateChange(it as? PerformanceState) }
    }

    resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
    // Sets the labels once now, since the listener fires only on later locale changes.
    updateLanguage()
  }

  private fun updateLanguage() {
    // The key becomes part of each translation path, e.g. ICMP gives "measurement.icmp.title".
    val key = when (phase) {
      PerformancePhase.ICMP -> "icmp"
      PerformancePhase.TCP_RTT -> "tcpRtt"
      else -> return
    }

    ui.cardPane.title.text = "measurement.$key.title".translate(resource)
    // The subtitle labels may be absent; the safe call then skips them.
    ui.subTitle1?.text = "measurement.$key.subtitle1.title".translate(resource)
    ui.subTitle2?.text = "measurement.$key.subtitle2.title".translate(resource)
    ui.minimumTitle.text = "measurement.$key.minimum.title".translate(resource)
    ui.averageTitle.text = "measurement.$key.average.title".translate(resource)
    ui.jitterTitle.text = "measurement.$key.jitter.title".translate(resource)
    ui.packetLossTitle.text = "measurement.$key.packet-loss.title".translate(resource)
  }

  private fun onStateChange(state: PerformanceState?) {
    // The second value row is reset only for the ICMP card, which is the only phase that fills it.
    if (state?.currentPhase == PerformancePhase.SETUP) {
      ui.minimum1Value.text = "--"
      ui.average1Value.text = "--"
      ui.jitter1Value.text = "--"
      ui.packetLoss1Value.text = "--"

      if (phase == PerformancePhase.ICMP) {
        ui.minimum2Value.text = "--"
        ui.average2Value.text = "--"
        ui.jitter2Value.text = "--"
        ui.packetLoss2Value.text = "--"
      }

      // The failure style is refreshed here so failures recorded for this phase are shown before
      // it runs.
      ui.cardPane.card.pseudoClassStateChanged(failure, state.failuresForPhase(phase).isNotEmpty())
    }

    // Only the card whose phase is current and running updates; the early return keeps the running
    // style set.
    if (state != null && phase == state.currentPhase && state.isRunning) {
      ui.cardPane.card.pseudoClassStateChanged(running, true)

      when (phase) {
        PerformancePhase.TCP_RTT -> {
          // Final results win over intermediate ones, so values stop changing once a result is
          // final.
          val result = state.results?.rttResult ?: state.intermediateResults?.rttResult
          fillValues(result, ui.minimum1Value, ui.average1Value, ui.jitter1Value, ui.packetLoss1Value)
        }
        PerformancePhase.ICMP -> {
          val result = state.results?.icmpResult ?: state.intermediateResults?.icmpResult
          // The ICMP card shows the target's figures in row 2 and the gateway's figures in row 1.
          fillValues(result, ui.minimum2Value, ui.average2Value, ui.jitter2Value, ui.packetLoss2Value)
          val resultGateway = state.results?.icmpResultGateway ?: state.intermediateResults?.icmpResultGateway
          fillValues(resultGateway, ui.minimum1Value, ui.average1Value, ui.jitter1Value, ui.packetLoss1Value)
        }
        else -> {}
      }

      ui.cardPane.card.pseudoClassStateChanged(failure, state.failuresForPhase(phase).isNotEmpty())
      return
    }

    ui.cardPane.card.pseudoClassStateChanged(running, false)
  }

  private fun fillValues(result: Result?, label1: Label, label2: Label, label3: Label, label4: Label) {
    when(result) {
      is TcpRttResult -> {
        // When packetLossInPercent equals 1.0, the timing labels show "-- ms", but the loss label
        // is still filled from the counts.
        if (result.packetLossInPercent == 1.0) {
          label1.text = "-- ms"
          label2.text = "-- ms"
          label3.text = "-- ms"
        } else {
          label1.setMillisFromNanos(result.rttMin, precision = 1)
          label2.setMillisFromNanos(result.rttAvg, precision = 1)
          label3.setMillisFromNanos(result.jitterAvg, precision = 1)
        }
        label4.setPacketLoss(result.pingCount, result.lostPackets, logger)
      }
      is IcmpResult -> {
        if (result.packetLossInPercent == 1.0) {
          label1.text = "-- ms"
          label2.text = "-- ms"
          label3.text = "-- ms"
        } else {
          label1.setMillisFromNanos(result.icmpMin, precision = 1)
          label2.setMillisFromNanos(result.icmpAvg, precision = 1)
          label3.setMillisFromNanos(result.jitterAvg, precision = 1)
        }
        label4.setPacketLoss(result.pingCount, result.lostPackets, logger)
      }
      else -> {
        label1.text = "--"
        label2.text = "--"
        label3.text = "--"
        label4.text = "--"
      }
    }
  }
}
