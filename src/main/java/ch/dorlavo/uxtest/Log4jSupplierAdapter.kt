/*
 * Adapts a Kotlin function to Log4j's Supplier, calling it on each get.
 */
package ch.dorlavo.uxtest

import org.apache.logging.log4j.util.Supplier

class Log4jSupplierAdapter(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
