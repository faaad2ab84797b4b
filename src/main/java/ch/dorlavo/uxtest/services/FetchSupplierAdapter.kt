/*
 * Adapts a Kotlin function to Log4j's Supplier, running the function each time get is called.
 */
package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

private class FetchSupplierAdapter(val function: () -> Any?) : Supplier<Any?> {
  override fun get() = function()
}
