// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.configuration), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.configuration

/** Addresses seen by a measurement: the client's own IPv4 ("n/a" if none), its address as the server saw it, the server's address. */
class MeasurementRemoteValues {
    var localIp4: String? = null
    var publicIp: String? = null
    var serverIp: String? = null

    override fun toString() = "MeasurementRemoteValues(localIp4=$localIp4, publicIp=$publicIp, serverIp=$serverIp)"
}
