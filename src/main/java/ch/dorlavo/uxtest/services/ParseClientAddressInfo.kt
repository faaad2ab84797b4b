/*
 * Parses the text into an HSIServerList with a new default object mapper built on every call; any
 * error the mapper throws on bad input is not caught here.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper

fun parseClientAddressInfo(resultString: String): HSIServerList {
  val mapper = createDefaultObjectMapper()
  return mapper.readValue(resultString, HSIServerList::class.java)
}
