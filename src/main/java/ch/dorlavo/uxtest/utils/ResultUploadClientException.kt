package ch.dorlavo.uxtest.utils

/**
 * A result upload that failed on the client side (building the request, connecting, sending), with its cause.
 */
class ResultUploadClientException(message: String, cause: Throwable) : Exception(message, cause)
