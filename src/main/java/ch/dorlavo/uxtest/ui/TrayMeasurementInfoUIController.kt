/*
 * Shows and updates a tray panel for one running measurement, performance or buffer bloat, chosen
 * by ui.type. init starts three coroutines on the JavaFX thread and registers a locale listener:
 * one coroutine turns state updates into the progress bar and disables abort, and the other two
 * copy the chosen service's loop and status messages into labels. dispose cancels those jobs and
 * removes the listener, so init must run first, because dispose reads lateinit fields. onAbort
 * asks for confirmation, aborts the matching service and switches the tray to its page.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.pages.measurement.MeasurementDialogs
import java.util.Locale
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class TrayMeasurementInfoUIController(ui: TrayMeasurementInfoUI) : UIController<TrayMeasurementInfoUI>(ui), KoinComponent {

  private val resource: Resource by inject()

  /**
   * Each job is launched in its own new CoroutineScope in init, so dispose is the only place where
   * it is cancelled.
   */
  private lateinit var stateFlowJob: Job
  private lateinit var loopMsgJob: Job
  private lateinit var statusMsgJob: Job
  private lateinit var languageChange: ChangeListener<Locale>

  fun onAbort() {
    val parent = ui.initParam?.initParam
    // Only an explicit "no" in the dialog cancels the abort; without a parent the abort goes ahead
    val confirmed = parent?.let {
      MeasurementDialogs.showAbortMessage(
        OverlayDialog(it),
        FXSize(min = 275, max = 275),
        FXSize(max = 150)
      )
    } != false
    if (confirmed) {
      when (ui.type) {
        MeasurementType.PERFORMANCE -> {
          // The service is looked up from Koin each time, so the abort reaches whatever instance
          // Koin holds now.
          get<PerformanceService>().abort(true)
          ui.trigger(TrayMenuTrigger.PERFORMANCE_PAGE)
        }

        MeasurementType.BUFFER_BLOAT -> {
          get<BufferBloatService>().abort(true)
          ui.trigger(TrayMenuTrigger.BUFFERBLOAT_PAGE)
        }
      }
      // The abort button may be absent, and then nothing is disabled; once disabled it stays off
      // for the rest of this panel's use.
      ui.abort?.isDisable = true
    }
  }

  fun onJump() {
    when (ui.type) {
      MeasurementType.PERFORMANCE -> ui.trigger(TrayMenuTrigger.PERFORMANCE_PAGE)
      MeasurementType.BUFFER_BLOAT -> ui.trigger(TrayMenuTrigger.BUFFERBLOAT_PAGE)
    }
  }

  fun init() {
    stateFlowJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
      // collectLatest drops handling of an older state when a newer one arrives; null or
      // non-running states leave the bar and button as they are.
      ui.stateFlow.collectLatest {
        if (it != null && it.isRunning) {
          when (it) {
            is PerformanceState -> {
              // Progress counts the current phase as finished. With four phases, for example,
              // ordinal 2 gives (2 + 1) / 4 = 0.75, and the last phase gives 1.0.
              ui.progress.progress = (it.currentPhase.ordinal + 1).toDouble() / PerformancePhase.entries.size
              if (it.aborted) {
                ui.abort?.isDisable = true
              }
            }

            is BufferBloatState -> {
              ui.progress.progress = (it.currentPhase.ordinal + 1).toDouble() / BufferBloatPhase.entries.size
              if (it.aborted) {
                ui.abort?.isDisable = true
              }
            }
          }
        }
      }
    }

    loopMsgJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
      when (ui.type) {
        // The service is resolved when the coroutine starts; each message, null included, goes
        // through onLoopMessageChange.
        MeasurementType.PERFORMANCE -> get<PerformanceService>().loopMessageFlow.collectLatest(this@TrayMeasurementInfoUIController::onLoopMessageChange)
        MeasurementType.BUFFER_BLOAT -> get<BufferBloatService>().loopMessageFlow.collectLatest(this@TrayMeasurementInfoUIController::onLoopMessageChange)
      }
    }

    statusMsgJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
      when (ui.type) {
        MeasurementType.PERFORMANCE -> get<PerformanceService>().statusMessageFlow.collectLatest(this@TrayMeasurementInfoUIController::onStatusMessageChange)
        MeasurementType.BUFFER_BLOAT -> get<BufferBloatService>().statusMessageFlow.collectLatest(this@TrayMeasurementInfoUIController::onStatusMessageChange)
      }
    }

    // The listener ignores the old and new locale and re-reads both texts from resource.
    languageChange = ChangeListener { _, _, _ ->
      updateLanguage()
    }

    resource.localeProperty().addListener(languageChange)
    // This is called once directly, so the texts are set before any locale change happens.
    updateLanguage()
  }

  override fun dispose() {
    // A job is cancelled only while it is still active; calling dispose before init throws,
    // because the lateinit field is unset.
    if (stateFlowJob.isActive) {
      stateFlowJob.cancel("Dispose StateFlow Job")
    }
    if (loopMsgJob.isActive) {
      loopMsgJob.cancel("Dispose Loop Message Job")
    }
    if (statusMsgJob.isActive) {
      statusMsgJob.cancel("Dispose Status Message Job")
    }
    // Without this, later locale changes would keep calling updateLanguage on the disposed panel.
    resource.localeProperty().removeListener(languageChange)
  }

  private fun updateLanguage() {
    val key = when (ui.type) {
      MeasurementType.PERFORMANCE -> "performance"
      MeasurementType.BUFFER_BLOAT -> "bufferBloat"
    }
    // The key is built from ui.type; PERFORMANCE, for example, reads
    // "notification.measurement.performance.title".
    ui.title.text = translate("notification.measurement.$key.title", resource)
    ui.abort?.text = translate("notification.measurement.$key.abort", resource)
  }

  private fun onLoopMessageChange(msg: String?) {
    // A null message clears the label instead of leaving the old text.
    ui.loopMessage.text = msg ?: ""
  }

  private fun onStatusMessageChange(msg: String?) {
    ui.statusMessage.text = msg ?: ""
  }

}
