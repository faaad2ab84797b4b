/*
 * Wraps a Kotlin lambda as a Log4j Supplier, so the value is only computed when get is called.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import org.apache.logging.log4j.util.Supplier

class Log4jSupplierAdapter(
    private val function: () -> Any?
) : Supplier<Any?> {
    override fun get(): Any? {
        return function()
    }
}
