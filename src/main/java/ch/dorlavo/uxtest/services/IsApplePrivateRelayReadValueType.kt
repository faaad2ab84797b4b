/*
 * Captures the Map<String, Any> type so Jackson can deserialize into it.
 */
package ch.dorlavo.uxtest.services

import tools.jackson.core.type.TypeReference

private class IsApplePrivateRelayReadValueType : TypeReference<Map<String, Any>>() {
}
