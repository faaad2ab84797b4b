/*
 * Adapts a Kotlin lambda to Log4j's Supplier and runs it on each get.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import org.apache.logging.log4j.util.Supplier

internal class Log4jSupplier(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
