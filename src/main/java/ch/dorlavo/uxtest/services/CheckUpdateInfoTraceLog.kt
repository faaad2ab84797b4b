/*
 * Holds one trace message and returns it unchanged when invoked.
 */
package ch.dorlavo.uxtest.services

class CheckUpdateInfoTraceLog(private val message: Any?) : () -> Any? {
    override fun invoke(): Any? = message
}
