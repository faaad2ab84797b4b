package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.ClientAddressInfoRoot
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper

/**
 * Nothing here catches a parse failure, so it reaches the caller.
 */
fun parseClientAddressInfo(resultString: String): ClientAddressInfoRoot {
  val mapper = createDefaultObjectMapper()
  return mapper.readValue(resultString, ClientAddressInfoRoot::class.java)
}
