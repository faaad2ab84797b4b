/*
 * Returns the captured message, possibly null, every time it is invoked.
 */
package ch.dorlavo.uxtest

class MessageProvider(private val message: Any?) : () -> Any? {
    override fun invoke(): Any? = message
}
