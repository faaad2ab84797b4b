/*
 * Adapts a Kotlin function to a Log4j Supplier, calling it on each get.
 */
package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

private class IsApplePrivateRelayLog4jSupplier(private val function: () -> Any?) : Supplier<Any?> {
  override fun get(): Any? = function()


}
