/*
 * Wraps one captured message as a no-argument function that simply returns it.
 */
package ch.dorlavo.uxtest

class HandleExitTraceLogDefault4(private val message: Any?) : () -> Any? {
    override fun invoke() = message
}
