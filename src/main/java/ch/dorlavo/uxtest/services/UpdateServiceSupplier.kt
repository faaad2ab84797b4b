/*
 * Wraps a Kotlin function as a log4j Supplier, running it only inside get.
 */
package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

class UpdateServiceSupplier(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
