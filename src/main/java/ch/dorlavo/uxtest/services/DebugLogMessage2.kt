package ch.dorlavo.uxtest.services

/**
 * Class which is used to return a message lazy only called if log level is DEBUG.
 *
 * @param message The string to log.
 */
class DebugLogMessage2(private val message: Any?) : () -> Any? {
    /**
     * The message is captured at construction, and invoking just returns it unchanged.
     */
    override fun invoke(): Any? = message
}
