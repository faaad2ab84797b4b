package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import tools.jackson.core.type.TypeReference

/**
 * The type helper to parse the downloaded server list.
 *
 */
class FetchServerListTypeReference : TypeReference<HSIServerList>()
