/*
 * Adapts a Kotlin lambda to a log4j Supplier and calls the lambda afresh on each get.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import org.apache.logging.log4j.util.Supplier

internal class FunctionSupplier(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
