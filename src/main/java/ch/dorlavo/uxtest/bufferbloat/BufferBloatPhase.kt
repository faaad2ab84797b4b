/*
 * Defines the ordered phases of a BufferBloat measurement and maps each one to the runner object
 * that performs it. The enum's declaration order is its execution order: phaseOrdinal exposes the
 * ordinal, and the service hands out all entries in that order. getPhaseRunner builds a new runner
 * on every call and passes both callbacks through, so each runner can report state changes and
 * status text. It then casts the result to the common runner type.
 */
package ch.dorlavo.uxtest.bufferbloat

import ch.dorlavo.uxtest.bufferbloat.phases.DonePhase
import ch.dorlavo.uxtest.bufferbloat.phases.FinalizePhase
import ch.dorlavo.uxtest.bufferbloat.phases.SaturatedDownloadPhase
import ch.dorlavo.uxtest.bufferbloat.phases.SaturatedUploadPhase
import ch.dorlavo.uxtest.bufferbloat.phases.SendPhase
import ch.dorlavo.uxtest.bufferbloat.phases.SetupPhase
import ch.dorlavo.uxtest.bufferbloat.phases.UnsaturatedPhase
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.NoOpPhaseRunner
import ch.dorlavo.uxtest.measurement.ReachabilityPhaseRunner

/**
 * All the different phases within a BufferBloat measurement, in order of execution.
 */
enum class BufferBloatPhase : MeasurementPhase {
    /**
     * Dummy "phase" just for to identify the start of the measurement.
     * It does not actually execute any phase of work.
     */
    NOT_STARTED,

    SETUP,

    REACHABILITY,

    UNSATURATED,

    SATURATED_DL,

    SATURATED_UL,

    FINALIZE,

    SEND,

    DONE;

    override val phaseName: String
        get() = name

    /**
     * Reordering or inserting entries shifts these values: NOT_STARTED is 0, SETUP is 1, and DONE
     * is 8.
     */
    override val phaseOrdinal: Int
        get() = ordinal

    companion object {

        @Suppress("UNCHECKED_CAST")
        fun getPhaseRunner(
            phase: BufferBloatPhase,
            stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
            messageUpdate: (String) -> Unit,
        ): MeasurementPhaseRunner<BufferBloatPhase, MeasurementState<BufferBloatPhase>> {
            // The when covers every enum entry, so adding a phase without a runner branch fails to
            // compile. The cast is unchecked, so a runner with other type arguments is not caught
            // at this point.
            return when (phase) {
                NOT_STARTED -> NoOpPhaseRunner(stateUpdate, messageUpdate)
                SETUP -> SetupPhase(stateUpdate, messageUpdate)
                // Only this phase uses a runner from the shared measurement package instead of the
                // bufferbloat phases package.
                REACHABILITY -> ReachabilityPhaseRunner(stateUpdate, messageUpdate)
                UNSATURATED -> UnsaturatedPhase(stateUpdate, messageUpdate)
                SATURATED_DL -> SaturatedDownloadPhase(stateUpdate, messageUpdate)
                SATURATED_UL -> SaturatedUploadPhase(stateUpdate, messageUpdate)
                FINALIZE -> FinalizePhase(stateUpdate, messageUpdate)
                SEND -> SendPhase(stateUpdate, messageUpdate)
                DONE -> DonePhase(stateUpdate, messageUpdate)
            } as MeasurementPhaseRunner<BufferBloatPhase, MeasurementState<BufferBloatPhase>>
        }
    }
}
