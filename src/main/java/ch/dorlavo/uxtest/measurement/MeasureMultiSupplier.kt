/*
 * Adapts a Kotlin zero-argument function to a Log4j Supplier, calling it again on every get.
 */
package ch.dorlavo.uxtest.measurement

import org.apache.logging.log4j.util.Supplier

private class MeasureMultiSupplier(private val function: () -> Any?) : Supplier<Any?> {

    override fun get(): Any? {
        return function()
    }
}
