package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

/**
 * Adapts a Kotlin function to Log4j's Supplier; the function runs on every get().
 */
class Log4jSupplier(private val function: () -> Any?) : Supplier<Any?> {
  override fun get(): Any? = function()


}
