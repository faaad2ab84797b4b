/*
 * Holds one debug message and returns it unchanged when invoked.
 */
package ch.dorlavo.uxtest.services

class DownloadUpdateLambda3DebugLog(private val message: Any?) : () -> Any? {
    override fun invoke(): Any? = message
}
