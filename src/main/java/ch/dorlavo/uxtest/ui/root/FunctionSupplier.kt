/*
 * Adapts a Kotlin lambda to a log4j Supplier, calling it on each get.
 */
package ch.dorlavo.uxtest.ui.root

import org.apache.logging.log4j.util.Supplier

class FunctionSupplier(
    private val function: () -> Any?,
) : Supplier<Any?> {
    override fun get(): Any? = function()
}
