/*
 * Adapts AppPreloader.handleInitChange to a three-Boolean callback, forwarding all three arguments
 * in their original order.
 */
package ch.dorlavo.uxtest

internal class HandleInitChangeRef(private val receiver: AppPreloader) : Function3<Boolean, Boolean, Boolean, Unit> {
	override fun invoke(first: Boolean, second: Boolean, third: Boolean) {
		return receiver.handleInitChange(first, second, third)
	}
}
