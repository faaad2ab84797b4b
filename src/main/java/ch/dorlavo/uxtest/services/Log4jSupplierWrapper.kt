/*
 * Adapts a Kotlin function to Log4j's Supplier, running the function again on every get call.
 */
package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

class Log4jSupplierWrapper(
    private val function: () -> Any?
) : Supplier<Any?> {
    override fun get(): Any? = this.function()
}
