/*
 * Adapts a Kotlin lambda to a Log4j Supplier, calling it on each get.
 */
package ch.dorlavo.uxtest

import org.apache.logging.log4j.util.Supplier

internal class Log4jSupplier(private val function: () -> (Any?)) : Supplier<Any?> {
	override fun get(): Any? {
		return function.invoke()
	}
}
