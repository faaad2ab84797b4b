/*
 * Returns the captured message unchanged whenever this function is invoked.
 */
package ch.dorlavo.uxtest.services

private class IsVpnByProtocolDebugLogMessage(private val message: Any?) : () -> Any? {
  override operator fun invoke(): Any? {
    return message
  }
}
