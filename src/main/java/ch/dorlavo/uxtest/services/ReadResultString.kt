/*
 * Reads the whole response body as a string, or returns null when there is no body; OkHttp allows
 * the body to be read only once.
 */
package ch.dorlavo.uxtest.services

import okhttp3.Response

private fun readResultString(response: Response): String? {
    return response.body?.string()
}
