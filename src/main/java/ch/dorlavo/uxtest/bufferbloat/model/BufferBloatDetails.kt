/*
 * Gathers fixed string keys for reading and writing entries in BufferBloat details maps, so every
 * producer and consumer uses the same spelling.
 */
package ch.dorlavo.uxtest.bufferbloat.model

/**
 * Helper to store some hard coded identifiers for details maps.
 */
object BufferBloatDetails {
    const val UPLOADED_TO_SERVER = "uploadedToServer"
    const val ERROR_DURING_TEST = "errorDuringTest"
    const val UPLOAD_NOT_POSSIBLE = "uploadNotPossible"
    const val CLIENT_ISP_NAME = "clientIspName"
    const val CLIENT_ISP_DOMAIN = "clientIspDomain"
    const val REACHABILITY_STATUS = "reachabilityStatus"
    const val VPN_DETECTION_RESULT = "vpnDetection.result"
    const val LAST_PHASE = "lastPhase"

    //connection type
    const val CONNECTION_TYPE = "ConnectionType"
    /**
     * The connection keys have capitalized values, unlike the camelCase keys above, and
     * CONNECTED_VIA maps to the value ConnectionVia.
     */
    const val CONNECTION_SPEED = "ConnectionSpeed"
    const val CONNECTED_VIA = "ConnectionVia"
    const val CONNECTION_TYPE_CONFIRMED = "ConnectionTypeConfirmed"
    const val SATTELITE_CONNECTION_TYPE = "SatelliteConnectionType"

    const val GEO_LOCATION = "geoLocation"
    const val NETWORK_INFORMATION = "networkInformation"
    const val LOCAL_ACCESS_INFO = "localAccessInfo"
    const val HSI_SERVER = "hsiServer"
    const val USER_NOTES = "userNotes"
    const val IMPORTED = "result.isImported"
}
