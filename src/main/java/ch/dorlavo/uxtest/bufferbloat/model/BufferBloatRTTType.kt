/*
 * Labels whether RTT was measured unsaturated or under saturated download or upload.
 */
package ch.dorlavo.uxtest.bufferbloat.model

enum class BufferBloatRTTType {
    RESULT_RTT_UNSATURATED,
    RESULT_RTT_SATURATED_DL,
    RESULT_RTT_SATURATED_UL,
}
