/*
 * Holds failure keys for the BufferBloat phases. Each key is a dotted string under
 * measurement.bufferBloat.failure, followed by a phase segment. Every phase listed here has a
 * general key and an .other variant. Finalize and send also have keys for specific steps:
 * determining the connection, creating the result or JSON, and saving.
 */
package ch.dorlavo.uxtest.bufferbloat

/**
 * collection of known keys by phase useful for failure handling
 */
object KnownPhaseFailureKeys {
    const val phase_unsaturated = "measurement.bufferBloat.failure.unsaturated"
    const val phase_unsaturatedOther = "measurement.bufferBloat.failure.unsaturated.other"
    const val phase_saturatedDown = "measurement.bufferBloat.failure.saturatedDown"
    const val phase_saturatedDownOther = "measurement.bufferBloat.failure.saturatedDown.other"
    const val phase_saturatedUp = "measurement.bufferBloat.failure.saturatedUp"
    const val phase_saturatedUpOther = "measurement.bufferBloat.failure.saturatedUp.other"
    /**
     * The step keys extend the finalize segment, so they share the same prefix as phase_finalize
     * and phase_finalizeOther.
     */
    const val phase_finalizeDetermineConnection = "measurement.bufferBloat.failure.finalize.determineConnection"
    const val phase_finalizeCreateResult = "measurement.bufferBloat.failure.finalize.createResult"
    const val phase_finalize = "measurement.bufferBloat.failure.finalize"
    const val phase_finalizeOther = "measurement.bufferBloat.failure.finalize.other"
    const val phase_sendCreateJson = "measurement.bufferBloat.failure.send.createJson"
    const val phase_send = "measurement.bufferBloat.failure.send"
    const val phase_sendOther = "measurement.bufferBloat.failure.send.other"
    const val phase_sendSaveFailed = "measurement.bufferBloat.failure.send.saveFailed"
    const val phase_done = "measurement.bufferBloat.failure.done"
    const val phase_doneOther = "measurement.bufferBloat.failure.done.other"
}
