package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import org.apache.logging.log4j.Logger
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Properties

/**
 * This class is used to get the defaults for the application to
 * run. The values are read from the internal settings properties file.
 *
 * There exists only a single instance of this class
 * which can be retrieved with the InternalSettings.getInstance() method.
 */
class InternalSettings private constructor() : KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }
    /**
     * Resolved lazily through Koin on first use in init(), so Koin must be started before the
     * first getInstance().
     */
    private val resource by inject<Resource>()

    /**
     * The properties file from the class-path loader.
     */
    var properties: Properties? = null
        /**
         * Null when the settings file could not be read. Callers must handle that case.
         */
        private set

    /**
     * The Download streams available to choose
     */
    val downloadStreamsList: ArrayList<Int> = ArrayList()

    /**
     * The Download streams default
     */
    var downloadStreamsDefault: Int = -1

    /**
     * The Upload streams available to choose
     */
    val uploadStreamsList: ArrayList<Int> = ArrayList()

    /**
     * The Upload streams default
     */
    var uploadStreamsDefault: Int = -1

    /**
     * The buffer sizes.
     */
    val bufferSizeList: ArrayList<Int> = ArrayList()

    /**
     * The buffer sizes with Text as list.
     */
    val bufferSizeStringList: ArrayList<String> = ArrayList()

    /**
     * The buffer sizes default
     */
    var bufferSizeDefault: Int = -1

    /**
     * The different time ranges to measure.
     */
    val measurementDurationList: ArrayList<Int> = ArrayList()

    /**
     * The measurement duration default
     */
    var measurementDurationDefault: Int = -1

    /**
     * The list of multi measurement modes.
     * Key: The definition string.
     * Value: The two values parsed from the definition string.
     */
    val measurementMultiMap: LinkedHashMap<String, Array<Int>> = LinkedHashMap()

    /**
     * Stays "" and the array below stays empty when neither a single entry nor a parseable default
     * key was found.
     */
    var measurementMultiDefaultString = ""
    var measurementMultiDefault: Array<Int> = arrayOf()

    /**
     * The list of multi measurement modes for bufferbloat.
     * Key: The definition string.
     * Value: The two values parsed from the definition string.
     */
    val measurementMultiBufferbloatMap: LinkedHashMap<String, Array<Int>> = LinkedHashMap()

    /**
     * Stays "" and the array below stays empty under the same conditions as the throughput
     * default.
     */
    var measurementMultiDefaultBufferbloatString = ""
    var measurementMultiDefaultBufferbloat: Array<Int> = arrayOf()

    /**
     * The default multi-mode setting.
     */
    var multiModeDefault: Long = 0L

    /**
     * Auto-Start by default.
     */
    var autostartDefault: Long = 1L

    /**
     * The ipv4 default server IP.
     */
    private var defaultServer: String = ""
    /**
     * The ipv6 default server IP.
     */
    private var defaultServerIpv6: String = ""

    /**
     * The ipv4 default server IP.
     */
    private var defaultServerCh: String = ""
    /**
     * The ipv6 default server IP.
     */
    private var defaultServerChIpv6: String = ""

    /**
     * The ipv4 default server IP.
     */
    private var defaultServerDe: String = ""
    /**
     * The ipv6 default server IP.
     */
    private var defaultServerDeIpv6: String = ""

    /**
     * The ipv4 default server IP.
     */
    private var defaultServerIt: String = ""
    /**
     * The ipv6 default server IP.
     */
    private var defaultServerItIpv6: String = ""

    /**
     * The ipv4 default server IP.
     */
    private var defaultServerUs: String = ""
    /**
     * The ipv6 default server IP.
     */
    private var defaultServerUsIpv6: String = ""

    /**
     * The ipv4 default server IP.
     */
    private var defaultServerLi: String = ""
    /**
     * The ipv6 default server IP.
     */
    private var defaultServerLiIpv6: String = ""


    /**
     * Returns "" when the selected family was not configured. The IPv4 and IPv6 values are
     * independent, so one may be set and the other empty.
     */
    fun getDefaultServer(isIpv6: Boolean): String {
        return when (isIpv6) {
            true -> defaultServerIpv6
            else -> defaultServer
        }
    }

    fun getDefaultServerCh(isIpv6: Boolean): String {
        return when (isIpv6) {
            true -> defaultServerChIpv6
            else -> defaultServerCh
        }
    }

    fun getDefaultServerDe(isIpv6: Boolean): String {
        return when (isIpv6) {
            true -> defaultServerDeIpv6
            else -> defaultServerDe
        }
    }

    fun getDefaultServerIt(isIpv6: Boolean): String {
        return when (isIpv6) {
            true -> defaultServerItIpv6
            else -> defaultServerIt
        }
    }

    fun getDefaultServerUs(isIpv6: Boolean): String {
        return when (isIpv6) {
            true -> defaultServerUsIpv6
            else -> defaultServerUs
        }
    }

    fun getDefaultServerLi(isIpv6: Boolean): String {
        return when (isIpv6) {
            true -> defaultServerLiIpv6
            else -> defaultServerLi
        }
    }

    // init our variables.
    private fun init() {

        // load.
        try {
            val settingsP = Properties()
            // The path is built from two resource strings joined with "/" and is resolved by the
            // class's own loader. Only an IOException from load is handled here.
            settingsP.load(
                InternalSettings::class.java.getResourceAsStream(
                    resource.getString("settings.defaults.path") + "/" + resource.getString(
                        "settings.default.file"
                    )
                )
            )
            // Assigned only after load returns, so a failed load never leaves a half-filled
            // Properties visible.
            properties = settingsP

        } catch (e: IOException) {
            logger.error("Problem initiating the internal settings: " + e.message, e)
            // With no properties loaded, the whole parse block below is skipped. Every field keeps
            // its initial value: -1 defaults, empty lists and maps, "" servers, autostart 1 and
            // multi-mode 0.
            properties = null
        }

        // parse.
        if (properties != null) {

            // ---------------------------------------------------------------------------------------- DL

            // download streams - property.
            val streamListDownString = properties?.getProperty(PROPERTY_STREAMS_DOWN, "4")
            // Items are split on commas only and not trimmed, so "4,8" gives [4, 8], while "4, 8"
            // gives only [4] because " 8" does not parse. Empty items, as from "4,,8" or a
            // trailing comma, are skipped. If the key is missing, the fallback "4" gives [4],
            // which then also becomes the default.
            val splStreamsDown = streamListDownString?.split(",")  ?: emptyList()
            for (streamDown in splStreamsDown) {
                if (streamDown.isNotEmpty()) {
                    try {
                        // toIntOrNull returns null for non-numeric text such as "x", so such an
                        // item is left out rather than stopping the parse.
                        streamDown.toIntOrNull()?.let { downloadStreamsList.add(it) }
                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse DL-Streams.")
                    }
                }
            }
            // if the download streams list has exactly one element,
            // it is the default.
            // Otherwise check the default property.
            if (downloadStreamsList.size == 1) {
                downloadStreamsDefault = downloadStreamsList[0]
            } else {
                try {
                    properties?.getProperty(PROPERTY_STREAMS_DOWN_DEFAULT, "4")?.toIntOrNull()
                        ?.let { downloadStreamsDefault = it }
                } catch (nfe: NumberFormatException) {
                    logger.warn("Couldn't parse DL-Streams default.")
                }
            }

            // ---------------------------------------------------------------------------------------- UL

            // upload streams - property.
            val streamListUpString = properties?.getProperty(PROPERTY_STREAMS_UP, "4")
            // Same parsing and default rules as the download streams above.
            val splStreamsUp = streamListUpString?.split(",") ?: emptyList()
            for (streamUp in splStreamsUp) {
                if (streamUp.isNotEmpty()) {
                    try {
                        streamUp.toIntOrNull()?.let { uploadStreamsList.add(it) }

                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse UL-Streams.")
                    }
                }
            }

            // if the upload streams list has exactly one element,
            // it is the default.
            // Otherwise check the default property.
            if (uploadStreamsList.size == 1) {
                uploadStreamsDefault = uploadStreamsList[0]
            } else {
                try {
                    properties?.getProperty(PROPERTY_STREAMS_UP_DEFAULT, "4")?.toIntOrNull()
                        ?.let { uploadStreamsDefault = it }
                } catch (nfe: NumberFormatException) {
                    logger.warn("Couldn't parse UL-Streams default.")
                }
            }

            // ---------------------------------------------------------------------------------------- BUFFERSIZE

            // buffer sizes - property.
            val bufferSizesString = properties?.getProperty(PROPERTY_BUFFERSIZE, "4")
            // Same rules as the stream lists, with fallback "4" when the key is missing.
            val bufferSizes = bufferSizesString?.split(",") ?: emptyList()
            for (bufferSize in bufferSizes) {
                if (bufferSize.isNotEmpty()) {
                    try {
                        bufferSize.toIntOrNull()?.let { bufferSizeList.add(it) }
                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse buffer size.")
                    }
                }
            }

            // if the buffer sizes list has exactly one element,
            // it is the default.
            // Otherwise check the default property.
            if (bufferSizeList.size == 1) {
                bufferSizeDefault = bufferSizeList[0]
            } else {
                try {
                    properties?.getProperty(PROPERTY_BUFFERSIZE_DEFAULT, "4")?.toIntOrNull()
                        ?.let { bufferSizeDefault = it }
                } catch (nfe: NumberFormatException) {
                    logger.warn("Couldn't parse buffer size default.")
                }
            }

            // buffer sizes STRING - from the resource file.
            val bufferSizesStr = resource.getString("settings.default.buffersize.string")
            val bufferSizesStrAsIs = bufferSizesStr?.split(",") ?: emptyList()
            for (bufferSize in bufferSizesStrAsIs) {
                if (bufferSize.isNotEmpty()) {
                    bufferSizeStringList.add(bufferSize)
                }
            }

            // ---------------------------------------------------------------------------------------- DURATION

            // measurement times - property.
            val measurementTimeString = properties?.getProperty(PROPERTY_MEASUREMENT_DURATION, "10")
            // Same rules as the stream lists: comma-separated integers, untrimmed, with fallback
            // "10" giving [10] and a default of 10.
            val measurementTimes = measurementTimeString?.split(",") ?: emptyList()
            for (measrementTime in measurementTimes) {
                if (measrementTime.isNotEmpty()) {
                    try {
                        measrementTime.toIntOrNull()?.let { measurementDurationList.add(it) }
                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse test duration.")
                    }
                }
            }

            // if the measurement times list has exactly one element,
            // it is the default.
            // Otherwise check the default property.
            if (measurementDurationList.size == 1) {
                measurementDurationDefault = measurementDurationList[0]
            } else {
                try {
                    properties?.getProperty(PROPERTY_MEASUREMENT_DURATION_DEFAULT, "10")?.toIntOrNull()
                        ?.let { measurementDurationDefault = it }
                } catch (nfe: NumberFormatException) {
                    logger.warn("Couldn't parse test duration default.")
                }
            }

            // ---------------------------------------------------------------------------------------- AUTOSTART

            // Auto-start setting.
            try {
                // The fallback "1" matches the initial value, so autostart defaults to 1 whether
                // the key is missing or the file failed to load. A value that does not parse as a
                // Long leaves it unchanged.
                properties?.getProperty(PROPERTY_MEASUREMENT_AUTOSTART, "1")?.toLongOrNull()
                    ?.let { autostartDefault = it }
            } catch (nfe: NumberFormatException) {
                logger.warn("Couldn't parse auto-start setting.")
            }
            if (autostartDefault == 1L) {
            }

            // ---------------------------------------------------------------------------------------- MULTI-MODE

            // the multi-mode setting.
            try {
                // The fallback "1" applies only when the file loaded and the key is absent. If
                // loading failed, multiModeDefault keeps its initial 0.
                properties?.getProperty(PROPERTY_MEASUREMENT_MULTI_MODE_DEFAULT, "1")?.toLongOrNull()
                    ?.let { multiModeDefault = it }
            } catch (nfe: NumberFormatException) {
                logger.warn("Couldn't parse multi-mode setting.")
            }

            // ---------------------------------------------------------------------------------------- MULTI

            // multi testing for throughput.
            updateMultiMeasurementData(
                listKey = PROPERTY_MEASUREMENT_MULTI,
                defaultKey = PROPERTY_MEASUREMENT_MULTI_DEFAULT,
                multiMap = measurementMultiMap,
                setDefString = { newValue -> measurementMultiDefaultString = newValue },
                setDefArray = { newValue -> measurementMultiDefault = newValue }
            )

            // ---------------------------------------------------------------------------------------- MULTI-BB

            // multi testing for bufferbloat.
            updateMultiMeasurementData(
                listKey = PROPERTY_MEASUREMENT_MULTI_BB,
                defaultKey = PROPERTY_MEASUREMENT_MULTI_DEFAULT_BB,
                multiMap = measurementMultiBufferbloatMap,
                setDefString = { newValue -> measurementMultiDefaultBufferbloatString = newValue },
                setDefArray = { newValue -> measurementMultiDefaultBufferbloat = newValue }
            )


            // ---------------------------------------------------------------------------------------- SERVER

            // the ipv4 default server property.
            val mDefaultServer = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER, "")
            // A missing key yields "", so an absent or empty property leaves the field at "". The
            // getter then returns "" for that address family.
            if (mDefaultServer != null && !mDefaultServer.isNullOrEmpty()) {
                defaultServer = mDefaultServer
            }

            // the ipv6 default server property.
            val mDefaultServerIpv6 = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_IPV6, "")
            if (mDefaultServerIpv6 != null && !mDefaultServerIpv6.isNullOrEmpty()) {
                defaultServerIpv6 = mDefaultServerIpv6
            }

            // ---------------------------------------------------------------------------------------- SERVER CH

            // the ipv4 default server property.
            val mDefaultServerCh = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_CH, "")
            if (mDefaultServerCh != null && !mDefaultServerCh.isNullOrEmpty()) {
                defaultServerCh = mDefaultServerCh
            }

            // the ipv6 default server property.
            val mDefaultServerChIpv6 = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_CH_IPV6, "")
            if (mDefaultServerChIpv6 != null && !mDefaultServerChIpv6.isNullOrEmpty()) {
                defaultServerChIpv6 = mDefaultServerChIpv6
            }

            // ---------------------------------------------------------------------------------------- SERVER DE

            // the ipv4 default server property.
            val mDefaultServerDe = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_DE, "")
            if (mDefaultServerDe != null && !mDefaultServerDe.isNullOrEmpty()) {
                defaultServerDe = mDefaultServerDe
            }

            // the ipv6 default server property.
            val mDefaultServerDeIpv6 = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_DE_IPV6, "")
            if (mDefaultServerDeIpv6 != null && !mDefaultServerDeIpv6.isNullOrEmpty()) {
                defaultServerDeIpv6 = mDefaultServerDeIpv6
            }

            // ---------------------------------------------------------------------------------------- SERVER IT

            // the ipv4 default server property.
            val mDefaultServerIt = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_IT, "")
            if (mDefaultServerIt != null && !mDefaultServerIt.isNullOrEmpty()) {
                defaultServerIt = mDefaultServerIt
            }

            // the ipv6 default server property.
            val mDefaultServerItIpv6 = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_IT_IPV6, "")
            if (mDefaultServerItIpv6 != null && !mDefaultServerItIpv6.isNullOrEmpty()) {
                defaultServerItIpv6 = mDefaultServerItIpv6
            }

            // ---------------------------------------------------------------------------------------- SERVER US

            // the ipv4 default server property.
            val mDefaultServerUs = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_US, "")
            if (mDefaultServerUs != null && !mDefaultServerUs.isNullOrEmpty()) {
                defaultServerUs = mDefaultServerUs
            }

            // the ipv6 default server property.
            val mDefaultServerUsIpv6 = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_US_IPV6, "")
            if (mDefaultServerUsIpv6 != null && !mDefaultServerUsIpv6.isNullOrEmpty()) {
                defaultServerUsIpv6 = mDefaultServerUsIpv6
            }

            // ---------------------------------------------------------------------------------------- SERVER LI

            // the ipv4 default server property.
            val mDefaultServerLi = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_LI, "")
            if (mDefaultServerLi != null && !mDefaultServerLi.isNullOrEmpty()) {
                defaultServerLi = mDefaultServerLi
            }

            // the ipv6 default server property.
            val mDefaultServerLiIpv6 = properties?.getProperty(PROPERTY_MEASUREMENT_DEFAULT_SERVER_LI_IPV6, "")
            if (mDefaultServerLiIpv6 != null && !mDefaultServerLiIpv6.isNullOrEmpty()) {
                defaultServerLiIpv6 = mDefaultServerLiIpv6
            }

        }
    }

    // gets the multi-mode settings to the multi map and sets the default
    private fun updateMultiMeasurementData(
        listKey: String = PROPERTY_MEASUREMENT_MULTI,
        defaultKey: String = PROPERTY_MEASUREMENT_MULTI_DEFAULT,
        multiMap: MutableMap<String, Array<Int>> = mutableMapOf(),
        setDefString: (String) -> Unit = {},
        setDefArray: (Array<Int>) -> Unit = {},
    ) {

        // get the value list
        val listString = properties?.getProperty(listKey, "1:6")
        // A missing key falls back to "1:6", which yields the single entry {"1:6" -> [1, 6]}, and
        // that entry then becomes the default.
        val spl = listString?.split(",") ?: emptyList()
        for (multiMapValue in spl) {
            if (multiMapValue.isNotEmpty()) {
                // Each entry must be "a:b" with exactly two parts. "1:6:2" or "6" is dropped
                // without a message. Both halves must parse as integers, and surrounding spaces
                // make them fail.
                val multiSpl = multiMapValue.split(":")
                if (multiSpl.size == 2) {
                    val multiSplValues = arrayOf<Int?>(null, null)
                    try {
                        multiSplValues[0] = multiSpl[0].toInt()
                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse multi-measurement setting.")
                    }
                    try {
                        multiSplValues[1] = multiSpl[1].toInt()
                    } catch (nfe: NumberFormatException) {
                    }
                    if (multiSplValues[0] != null && multiSplValues[1] != null) {
                        // The key is the raw entry text and the value is its two numbers, e.g.
                        // "1:6,2:3" gives {"1:6" -> [1, 6], "2:3" -> [2, 3]}. LinkedHashMap keeps
                        // file order, and a repeated entry overwrites the earlier one in its
                        // original position.
                        multiMap[multiMapValue] =
                            arrayOf(multiSplValues[0]!!, multiSplValues[1]!!)
                    }
                }
            }
        }

        // set default.
        if (multiMap.size == 1) {
            setDefString(multiMap.keys.iterator().next())
            setDefArray(multiMap.values.iterator().next())

        } else {
            // there are multiple entries, now check the default property.
            val defaultString = properties?.getProperty(defaultKey, "1:6")
            if (!defaultString.isNullOrEmpty()) {
                // The default must also be exactly "a:b" with two integers. If not, both setters
                // are skipped and the previous values ("" and an empty array) remain.
                val spl1 = defaultString.split(":")
                if (spl1.size == 2) {
                    val multiSplValues = arrayOf<Int?>(null, null)
                    try {
                        multiSplValues[0] = spl1[0].toInt()
                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse multi-measurement setting default, value 1.")
                    }
                    try {
                        multiSplValues[1] = spl1[1].toInt()
                    } catch (nfe: NumberFormatException) {
                        logger.warn("Couldn't parse multi-measurement setting default, value 2.")
                    }
                    if (multiSplValues[0] != null && multiSplValues[1] != null) {
                        // The stored default string is the property text as read, so it matches a
                        // map key only if written identically.
                        setDefString(defaultString)
                        setDefArray(
                            arrayOf(
                                multiSplValues[0]!!,
                                multiSplValues[1]!!
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The lists and maps are appended to and never cleared. Each instance is filled by exactly one
     * init() call from getInstance().
     */
    companion object {
        /**
         * The only instance which is used within the whole application.
         */
        private var instance: InternalSettings? = null

        /**
         * The property/value for the DL-Streams
         */
        private const val PROPERTY_STREAMS_DOWN: String = "streams.down"

        /**
         * The property/value for the DL-Streams default
         */
        private const val PROPERTY_STREAMS_DOWN_DEFAULT: String = "streams.down.default"

        /**
         * The property/value for the UL-Streams
         */
        private const val PROPERTY_STREAMS_UP: String = "streams.up"

        /**
         * The property/value for the UL-Streams default
         */
        private const val PROPERTY_STREAMS_UP_DEFAULT: String = "streams.up.default"

        /**
         * The property/value for the buffer size.
         */
        private const val PROPERTY_BUFFERSIZE: String = "buffersize"

        /**
         * The property/value for the buffer size default.
         */
        private const val PROPERTY_BUFFERSIZE_DEFAULT: String = "buffersize.default"

        /**
         * The property/value for the measurement time.
         */
        private const val PROPERTY_MEASUREMENT_DURATION: String = "measurement.duration"

        /**
         * The property/value for the measurement time default.
         */
        private const val PROPERTY_MEASUREMENT_DURATION_DEFAULT: String =
            "measurement.duration.default"

        /**
         * The property/value for the multi-measurement mode.
         */
        private const val PROPERTY_MEASUREMENT_MULTI: String = "measurement.multi"

        /**
         * The prop/value for the numbers of multi measurements.
         */
        private const val PROPERTY_MEASUREMENT_MULTI_DEFAULT:String = "measurement.multi.default"

        /**
         * The property/value for the multi-measurement mode.
         */
        private const val PROPERTY_MEASUREMENT_MULTI_BB: String = "measurement.multi.bb"

        /**
         * The prop/value for the numbers of multi measurements.
         */
        private const val PROPERTY_MEASUREMENT_MULTI_DEFAULT_BB:String = "measurement.multi.default.bb"

        /**
         * The prop/value for the default multi-mode setting.
         */
        private const val PROPERTY_MEASUREMENT_MULTI_MODE_DEFAULT = "measurement.multi-mode.default"

        /**
         * The prop/value for the autostart setting.
         */
        private const val PROPERTY_MEASUREMENT_AUTOSTART = "measurement.autostart.default"

        /**
         * The property/value for the ipv4 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER = "measurement.default.server"

        /**
         * The property/value for the ipv6 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_IPV6 = "measurement.default.server.ipv6"

        /**
         * The property/value for the ipv4 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_CH = "measurement.default.server.ch"

        /**
         * The property/value for the ipv6 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_CH_IPV6 = "measurement.default.server.ch.ipv6"

        /**
         * The property/value for the ipv4 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_DE = "measurement.default.server.de"

        /**
         * The property/value for the ipv6 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_DE_IPV6 = "measurement.default.server.de.ipv6"

        /**
         * The property/value for the ipv4 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_IT = "measurement.default.server.it"

        /**
         * The property/value for the ipv6 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_IT_IPV6 = "measurement.default.server.it.ipv6"

        /**
         * The property/value for the ipv4 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_US = "measurement.default.server.us"

        /**
         * The property/value for the ipv6 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_US_IPV6 = "measurement.default.server.us.ipv6"

        /**
         * The property/value for the ipv4 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_LI = "measurement.default.server.li"

        /**
         * The property/value for the ipv6 default server.
         */
        private const val PROPERTY_MEASUREMENT_DEFAULT_SERVER_LI_IPV6 = "measurement.default.server.li.ipv6"

        /**
         * Returns the single instance, creating and initialising it on first use.
         */
        fun getInstance(): InternalSettings {
            // The instance is stored only after init() has run, so this method never hands out an
            // object whose lists are still being filled.
            return if (instance != null) {
                instance!!
            } else {
                val newInternalSettings = InternalSettings()
                newInternalSettings.init()
                instance = newInternalSettings
                return newInternalSettings
            }
        }

        /**
         * Builds a fresh instance with newly read values. Code that kept a reference to the
         * previous instance still sees the old lists and defaults.
         */
        fun reload() {
            instance = null
            getInstance()
        }
    }
}
