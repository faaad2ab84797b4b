/*
 * Drives a measurement notification: init starts three coroutines on the JavaFX dispatcher, one
 * following the notification's state flow to update progress and the abort button, and two
 * mirroring the loop and status message flows of the service that matches the notification's type.
 * A null or non-running state closes the notification through the shared close path, which onJump
 * also uses after switching pages. dispose cancels the three jobs, which exist only once init has
 * run.
 */
package ch.dorlavo.uxtest.ui.root.notification

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.NotificationHelper
import ch.dorlavo.uxtest.ui.NotificationUIController
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.pages.measurement.MeasurementDialogs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.core.component.inject

class MeasurementNotificationController(private val notification: MeasurementNotification)
    : NotificationUIController(notification)
{
    /* Properties */
    private val appData: AppData by inject()
    private val dialogs: MeasurementDialogs by inject()
    private val notifications: NotificationHelper by inject()

    /**
     * Assigned in init and cancelled in dispose; if dispose runs before init, reading one throws
     * and the catch there logs a warning instead.
     */
    private lateinit var stateFlowJob: Job
    private lateinit var loopMsgJob: Job
    private lateinit var statusMsgJob: Job

    /* Misc */
    private fun onLoopMessageChange(msg: String?)
    {
        // A null message clears the label rather than leaving the previous text.
        notification.loopMessage.text = msg ?: ""
    }

    private fun onStatusMessageChange(msg: String?)
    {
        notification.statusMessage.text = msg ?: ""
    }

    /* UI Control Methods */
    fun onAbort()
    {
        // Only an explicit true from the dialog aborts; false or null leaves the measurement
        // running and the button enabled.
        if(dialogs.showAbortMessage() == true) {
            when(notification.type)
            {
                MeasurementType.PERFORMANCE -> get<PerformanceService>().abort(true)
                MeasurementType.BUFFER_BLOAT -> get<BufferBloatService>().abort(true)
            }
            // The abort control is nullable, so notifications without one skip this step.
            notification.abort?.isDisable = true
        }
    }

    fun onJump()
    {
        // When the target is already the current page nothing happens and the notification stays
        // open.
        if(notification.jumpTarget != appData.currentUI){
            appData.currentUI = notification.jumpTarget
            // Only the performance and buffer bloat pages map to an analytics page event; any
            // other target yields null, so send is skipped.
            when(notification.jumpTarget)
            {
                UIType.PERFORMANCE -> AnalyticsService.PAGE_PERFORMANCE
                UIType.BUFFER_BLOAT -> AnalyticsService.PAGE_BUFFERBLOAT
                else -> null
            }?.send()

            /* close this notification after changing page */
            close()
        }
    }

    override fun close()
    {
        // The notification leaves the helper before its own onClose handling runs.
        notifications.removeNotification(notification)
        notification.onClose()
    }

    /* Initialization */

    override fun init()
    {
        stateFlowJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this)))
        {
            // collectLatest drops the handling of an older state when a newer one arrives; a null
            // state counts as not running and closes the notification.
            notification.stateFlow.collectLatest { state ->
                /* close the notification when there is no running measurement state */
                if (state?.isRunning == true) {
                    // A running state of any other type leaves progress and the abort button
                    // unchanged.
                    when (state) {
                        is PerformanceState -> {
                            // Progress counts the current phase as done: with four phases, ordinal
                            // 1 gives (1 + 1) / 4 = 0.5, and the last phase gives 1.0.
                            notification.progress.progress =
                                (state.currentPhase.ordinal + 1) / PerformancePhase.entries.size.toDouble()
                            /* disable abort button when aborted */
                            if (state.aborted) notification.abort?.isDisable = true
                        }

                        is BufferBloatState -> {
                            notification.progress.progress =
                                (state.currentPhase.ordinal + 1) / BufferBloatPhase.entries.size.toDouble()
                            /* disable abort button when aborted */
                            if (state.aborted) notification.abort?.isDisable = true
                        }
                    }
                } else close()
            }
        }

        // The service is resolved from the dependency container by the notification's type, and
        // its messages are collected for as long as this job lives.
        loopMsgJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this)))
        {
            when(notification.type)
            {
                MeasurementType.PERFORMANCE -> get<PerformanceService>()
                    .loopMessageFlow
                    .collectLatest { onLoopMessageChange(it) }

                MeasurementType.BUFFER_BLOAT -> get<BufferBloatService>()
                    .loopMessageFlow
                    .collectLatest { onLoopMessageChange(it) }
            }
        }

        // Same pattern as the loop messages, feeding the status label instead.
        statusMsgJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this)))
        {
            when(notification.type)
            {
                MeasurementType.PERFORMANCE -> get<PerformanceService>()
                    .statusMessageFlow
                    .collectLatest { onStatusMessageChange(it) }

                MeasurementType.BUFFER_BLOAT -> get<BufferBloatService>()
                    .statusMessageFlow
                    .collectLatest { onStatusMessageChange(it) }
            }
        }

        super.init()
    }

    override fun dispose()
    {
        // The base disposal runs first; the three jobs are cancelled afterwards, and only those
        // still active.
        super.dispose()
        try {
            if (stateFlowJob.isActive) stateFlowJob.cancel("Dispose StateFlow Job")
            if (loopMsgJob.isActive) loopMsgJob.cancel("Dispose Loop Message Job")
            if (statusMsgJob.isActive) statusMsgJob.cancel("Dispose Status Message Job")
        } catch (e: Exception) {
            createLogger(this).warn( "Caught an Exception during disposal of this controller: ${e.message}")
        }
    }

    override fun updateLanguage()
    {
        // The key selects the translation entries, so a performance notification reads
        // "notification.measurement.performance.title" and the matching abort text.
        val key = when(notification.type)
        {
            MeasurementType.PERFORMANCE -> "performance"
            MeasurementType.BUFFER_BLOAT -> "bufferBloat"
        }
        notification.title.text = translate("notification.measurement.$key.title", resource)
        notification.abort?.text = translate("notification.measurement.$key.abort", resource)
    }
}
