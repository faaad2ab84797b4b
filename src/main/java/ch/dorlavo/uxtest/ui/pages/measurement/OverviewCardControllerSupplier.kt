/*
 * Adapts a Kotlin function to log4j's Supplier and calls it on each get.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import org.apache.logging.log4j.util.Supplier

private class OverviewCardControllerSupplier(val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
