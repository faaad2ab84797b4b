/*
 * Wraps a message as a no-argument function that returns it unchanged on every call.
 */
package ch.dorlavo.uxtest.services

internal class ImportByTypeWithSeriesAndMeasurementsDebugLog3(
    private val message: Any?
) : () -> Any? {
    override fun invoke(): Any? = this.message
}
