// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.model), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.model

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation

/** A detected limitation as it is stored and uploaded: code, level, description and the values behind it. */
class Limitation(val code: String, val level: String, val description: String?, val metaData: Map<String, String?>?) {
    override fun toString() = "Limitation($code, $level, $metaData)"
}

/** The limitations of a measurement. */
class Limitations(val limitations: List<Limitation>) {
    companion object {
        /** Converts network limitations; the description texts are only kept with [includeDescription]. */
        @JvmStatic
        fun fromNetworkLimitations(limits: List<NetworkLimitation?>, includeDescription: Boolean) = Limitations(
            limits.filterNotNull().map { l ->
                Limitation(
                    l.code.limitationCode,
                    l.code.level.name,
                    l.code.description.takeIf { includeDescription },
                    l.metaData.takeIf { it.isNotEmpty() }?.mapValues { it.value?.toString() },
                )
            }
        )
    }
}

/** The data read from the local access device (router), as JSON text. */
class LocalAccessInfo(val json: String) {
    override fun toString() = json
}
