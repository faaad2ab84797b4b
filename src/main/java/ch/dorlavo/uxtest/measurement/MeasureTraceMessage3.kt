/*
 * Wraps a stored value as a zero-argument function that returns it unchanged.
 */
package ch.dorlavo.uxtest.measurement

private class MeasureTraceMessage3(private val message: Any?) : () -> Any? {

    override fun invoke(): Any? {
        return message
    }
}
