/*
 * Wraps one fixed message, possibly null, as a supplier that returns it unchanged.
 */
package ch.dorlavo.uxtest

internal class HandleInitChangeTraceMessage(private val message: Any?) : () -> (Any?) {
	override fun invoke(): Any? {
		return message
	}
}
