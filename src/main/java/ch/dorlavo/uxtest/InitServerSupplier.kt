/*
 * Wraps a Kotlin lambda as a log4j Supplier and calls it on every get().
 */
package ch.dorlavo.uxtest

import org.apache.logging.log4j.util.Supplier

class InitServerSupplier(private val function: () -> Any?): Supplier<Any?> {
    override fun get(): Any? = function()
}
