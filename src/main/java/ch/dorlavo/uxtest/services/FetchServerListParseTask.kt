package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import tools.jackson.core.JsonParser
import tools.jackson.databind.DatabindException
import tools.jackson.databind.json.JsonMapper

/**
 * A small task to parse the string content to an [HSIServerList].
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param mapper The mapper used for parsing.
 * @param content The content as a string. It must be in a json format.
 * @param service The service used for logging.
 */
internal class FetchServerListParseTask(
    private val mapper: JsonMapper,
    private val content: String,
    private val service: ServerListService
) {

    /**
     * Parses the content string to an [HSIServerList].
     *
     * @return The object or null.
     */
    operator fun invoke(): HSIServerList? {
        // Any failure, including a null result, is logged and turned into null, so this task never
        // throws to its caller.
        return try {
            // Jackson returns null for a JSON null literal, which is why the result is typed as
            // nullable here.
            val list: HSIServerList? = mapper.readValue(content, FetchServerListTypeReference())
            // A null value is rejected as a type mismatch.
            list ?: throw DatabindException.from(
                null as JsonParser?,
                "Deserialized value did not match the specified type; specified " +
                    "${HSIServerList::class.qualifiedName}(non-null) but was null"
            )
        } catch (e: Exception) {
            service.logger.error("Exception while parsing the result", e)
            null
        }
    }

}
