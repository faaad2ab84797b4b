/*
 * Holds one traceroute hop: hop number, minIcmp value, and optional IP and host name.
 */
package ch.dorlavo.uxtest.model

data class TracerouteHop (
    val hop: Long,
    val minIcmp: Long,
    val ip: String?,
    val hostName: String?
)
