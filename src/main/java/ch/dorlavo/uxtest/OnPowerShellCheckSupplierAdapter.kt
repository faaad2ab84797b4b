/*
 * Adapts a Kotlin function to Log4j's Supplier, so the value is produced only when get is called.
 */
package ch.dorlavo.uxtest

import org.apache.logging.log4j.util.Supplier

class OnPowerShellCheckSupplierAdapter(private val function: () -> Any?) : Supplier<Any?> {
    override fun get() = function()
}
