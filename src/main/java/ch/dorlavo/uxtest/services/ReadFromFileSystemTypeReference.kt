package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import tools.jackson.core.type.TypeReference

/**
 * The type helper to parse the server list from the file system.
 *
 */
class ReadFromFileSystemTypeReference : TypeReference<HSIServerList>()
