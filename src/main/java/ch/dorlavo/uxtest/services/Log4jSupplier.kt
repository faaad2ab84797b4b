package ch.dorlavo.uxtest.services

import org.apache.logging.log4j.util.Supplier

/**
 * A supplier which stores a function which is only called when need.
 *
 * It is used for the java log4j logger.
 *
 * @param function The function to store.
 */
class Log4jSupplier(private val function: () -> Any?) : Supplier<Any?> {
    /**
     * The function runs only when log4j asks for the value, once per call.
     */
    override fun get(): Any? = function()
}
