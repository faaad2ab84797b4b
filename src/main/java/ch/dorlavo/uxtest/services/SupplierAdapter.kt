/*
 * Lets a Kotlin function act as a Log4j Supplier by calling it on each get.
 */
package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

private class SupplierAdapter(val function: () -> Any?) : Supplier<Any?> {
	override fun get(): Any? = function()
}
