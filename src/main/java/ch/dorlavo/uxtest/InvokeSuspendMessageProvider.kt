/*
 * Wraps a fixed message in a function that returns it unchanged.
 */
package ch.dorlavo.uxtest

class InvokeSuspendMessageProvider(private val message: Any?) : () -> Any? {
    override fun invoke(): Any? = message
}
