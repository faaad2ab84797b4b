package ch.dorlavo.uxtest.services

import okhttp3.ResponseBody

/**
 * A small task to get the string content of a [ResponseBody].
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param body The body to get the content from.
 */
internal class FetchServerListContentTask(private val body: ResponseBody?) {

    /**
     * Reading the body also closes it, so call this once. A null body gives null.
     */
    operator fun invoke(): String? = body?.string()

}
