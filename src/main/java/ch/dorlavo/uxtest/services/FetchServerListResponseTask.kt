package ch.dorlavo.uxtest.services

import okhttp3.Request
import okhttp3.Response

/**
 * A small task to get the result from a request.
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param request The request to send.
 * @param service The service used for logging.
 */
internal class FetchServerListResponseTask(
    private val request: Request,
    private val service: ServerListService
) {

    /**
     * Sending the request.
     *
     * @return The result otherwise null if an error occurred.
     */
    operator fun invoke(): Response? {
        // This blocks the calling thread. Network failures give null, but an HTTP error status
        // still returns a response.
        return try {
            ServerListService.clientLongSsl.newCall(request).execute()
        } catch (e: Exception) {
            service.logger.error("Problem during fetching the HSI server list.", e)
            null
        }
    }

}
