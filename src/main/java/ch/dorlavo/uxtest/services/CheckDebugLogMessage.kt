/*
 * Wraps a fixed message as a function that returns it unchanged.
 */
package ch.dorlavo.uxtest.services

internal class CheckDebugLogMessage(private val message: Any?) : () -> Any? {
  override operator fun invoke(): Any? {
    return message
  }
}
