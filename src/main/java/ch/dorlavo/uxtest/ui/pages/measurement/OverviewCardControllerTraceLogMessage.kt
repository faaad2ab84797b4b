/*
 * Wraps a fixed message as a function that returns it on every call.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

private class OverviewCardControllerTraceLogMessage(private val message: Any?) : () -> Any? {
    override operator fun invoke(): Any? = message
}
