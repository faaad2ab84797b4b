/*
 * Holds a message and returns it unchanged each time it is invoked.
 */
package ch.dorlavo.uxtest.services

private class IsApplePrivateRelayDebugLogMessage(private val message: Any?) : () -> Any? {
  override operator fun invoke(): Any? {
    return message
  }
}
