/*
 * Parses a JSON string into an HSIServerList with the given Jackson mapper; parse failures reach
 * the caller as exceptions.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

suspend fun readServerListJson(mapper: ObjectMapper, json: String): HSIServerList  =
    mapper.readValue<HSIServerList>(
        json
    )
