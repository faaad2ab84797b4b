package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import tools.jackson.core.JsonParser
import tools.jackson.databind.DatabindException
import tools.jackson.databind.ObjectMapper

/**
 * A small task to parse the string content to an [HSIServerList].
 *
 * It is only internally use it by the [ServerListService].
 *
 * @param mapper The mapper used for parsing.
 * @param json The string to be parsed.
 */
internal class ReadFromFileSystemParseTask(private val mapper: ObjectMapper, private val json: String) {

    /**
     * Parses the content string to an [HSIServerList].
     *
     * @return The parsed [HSIServerList].
     */
    operator fun invoke(): HSIServerList {
        // Unlike the fetch parser, errors are not caught here, so they reach the caller. A JSON
        // null literal makes readValue return null.
        val list: HSIServerList? = mapper.readValue(json, ReadFromFileSystemTypeReference())
        // A null value is rejected as a type mismatch.
        return list ?: throw DatabindException.from(
            null as JsonParser?,
            "Deserialized value did not match the specified type; specified " +
                "${HSIServerList::class.qualifiedName}(non-null) but was null"
        )
    }

}
