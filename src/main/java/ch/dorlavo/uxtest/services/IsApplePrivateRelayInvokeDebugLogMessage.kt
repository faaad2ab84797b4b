/*
 * Wraps a captured message as a no-argument function that yields it as is.
 */
package ch.dorlavo.uxtest.services

private class IsApplePrivateRelayInvokeDebugLogMessage(private val message: Any?) : () -> Any? {
  override operator fun invoke(): Any? {
    return message
  }
}
