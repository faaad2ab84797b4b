package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import tools.jackson.core.type.TypeReference

/**
 * The type helper to get the server list which was packed into the JAR.
 *
 */
class ReadFromResourcesTypeReference : TypeReference<HSIServerList>()
