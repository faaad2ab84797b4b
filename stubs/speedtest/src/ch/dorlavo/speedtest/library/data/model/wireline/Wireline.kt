// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.model.wireline), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.model.wireline

/** What the user told about the line and the program, sent with a wireline result. */
class WirelineDescription {
    var connectionLocal: String? = null
    var connectionType: String? = null
    var connectionTypeDetail: String? = null
    var country: String? = null
    var language: String? = null
    var browserGeoLocationData: String? = null
    var appletVersion: String? = null
    var javaVersion: String? = null
    var javaVendor: String? = null
    var browser: String? = null
    var os: String? = null
    var proxy: Int = 0
}

/** The result model of a performance measurement: named sections of values, in order. */
class PerformanceApplet(val sections: List<Pair<String, Map<String, Any?>>>)
