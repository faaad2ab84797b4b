/*
 * Captures a single value and returns it whenever it is invoked.
 */
package ch.dorlavo.uxtest.services

private class UpdateLambdaDebugLogMessage0(private val message: Any?) : () -> Any? {
  override fun invoke(): Any? {
        return message
    }
}
