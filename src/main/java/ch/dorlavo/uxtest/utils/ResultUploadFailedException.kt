/*
 * Exception subclass that takes only a message and adds nothing else.
 */
package ch.dorlavo.uxtest.utils

class ResultUploadFailedException(message: String) : Exception(message)
