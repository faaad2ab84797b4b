/*
 * Maps an HSIServer onto a ReferenceSystem by copying its fields in constructor order.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.performanceapplet.fx.model.json.HSIServer

fun HSIServer.toReferenceSystem() = ReferenceSystem(name, hostname, isIpv4, isIpv6, port, testPorts, testPortsTls, serverSpeed, country, city, countryCode)
