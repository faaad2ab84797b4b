/*
 * Holds the measurements and context of one network performance test as a map from the string keys
 * declared below to boxed values, and turns those values into display text. Producers store
 * entries with putString, putLong and putDouble. Readers fetch them raw through the typed getters
 * and Optional accessors, or as text through getFormattedStringByKey, which picks a formatting
 * rule by key and otherwise prints Strings unchanged and Numbers as whole numbers. The typed
 * readers cast without converting, so each key must be written with the type its reader expects: a
 * Long read by getDouble, or a Double read by getLong, throws ClassCastException. Some keys are
 * formatted from several entries together, such as TEST_DATE from TEST_TIMESTAMP and
 * DEVICE_VELOCITY from accuracy, distance and duration.
 */
package ch.dorlavo.performanceapplet.fx.test;

import ch.dorlavo.performanceapplet.fx.util.TimeFormatter;
import ch.dorlavo.uxtest.utils.SpeedFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The backing map is a plain HashMap that getData hands out directly, so entries written through
 * it skip the typed put methods and the type rules they imply.
 */
public class PerformanceDetails {

    /**
     * DB_ID
     */
    public final static String DB_ID = "id";
    public final static String DB_PREVIOUS_ID = "id.previous";
    public final static String DB_NEXT_ID = "id.next";

    /**
     * Keys with no dedicated branch in getFormattedStringByKey, such as these flags, are shown by
     * its final fallback: a String as it is, any other value cast to Number and printed as a whole
     * number.
     */
    public final static String ERROR_DURING_TEST = "errorDuringTest";
    public final static String ERROR_MESSAGE = "errorMessage";
    public final static String UPLOADED_TO_SERVER = "uploadedToServer";
    public final static String UPLOAD_NOT_POSSIBLE = "uploadNotPossible";
    public final static String TLS_ENABLED = "tlsEnabled";
    public final static String LAST_PHASE = "lastPhase";

    public final static String USER_ID = "userId";

    /**
     * testing section
     */
    public final static String TEST_TESTID = "testTestId";
    public final static String TEST_SERIESID = "testSeriesId";

    /**
     * Read with getLong, so it must be stored as a Long of epoch milliseconds; whenever it is
     * positive, TEST_DATE and TEST_TIME are formatted from it and their own stored strings are
     * ignored.
     */
    public final static String TEST_TIMESTAMP = "testTimestamp";
    public final static String TEST_DATE = "testDate";
    public final static String TEST_TIME = "testTime";

    public final static String REACHABILITY_STATUS = "reachabilityStatus";

    public final static String VPN_DETECTION_RESULT = "vpnDetection.result";

    /**
     * Must be stored as a Long, because the formatter casts it to Long before calling toString.
     */
    public final static String APP_VERSION_CODE = "appVersionCode";
    public final static String APP_VERSION = "appVersion";

    public final static String GEO_LOCATION = "geoLocation";

    /**
     * first contact time start, fct time end
     */
    public final static String FCT_RESULT = "fctResult";
    /**
     * Location entries are Strings; for display each pipe is replaced by a comma, so "a|b" is
     * shown as "a,b".
     */
    public final static String FCT_LOCATION_START = "fctLocationStart";
    public final static String FCT_LOCATION_END = "fctLocationEnd";

    /**
     * download
     * downloadStreamInfo ... shows which stream settings were used for Download: x/y Streams*z Sec
     * download results are stored in three instances: here a single String with all results separated by a pipe-symbol | as separator.
     * Additionally downloadAverage, downloadMaximum and downloadMinimum are included
     */
    public final static String DOWNLOAD_AVERAGE = "downloadAverage";
    public final static String DOWNLOAD_MAXIMUM = "downloadMaximum";
    public final static String DOWNLOAD_MINIMUM = "downloadMinimum";
    public final static String DOWNLOAD_STREAM_INFO = "downloadStreamInfo";
    /**
     * For display the pipes become commas, so "10|12|11" is shown as "10,12,11".
     */
    public final static String DOWNLOAD_RESULTS = "downloadResults";
    public final static String DOWNLOAD_DURATION = "downloadDuration";
    public final static String DOWNLOAD_DATA_INTERVAL = "downloadDataInterval";
    public final static String DOWNLOAD_LOCATION_START = "downloadLocationStart";
    public final static String DOWNLOAD_LOCATION_END = "downloadLocationEnd";

    /**
     * upload
     * uploadStreamInfo ... shows which stream settings were used: x/y Streams*z Sec
     * upload results are stored in three instances: here a single String with all results separated by a pipe-symbol | as separator.
     * Additionally uploadAverage, uploadMaximum and uploadMinimum are included
     */
    public final static String UPLOAD_AVERAGE = "uploadAverage";
    public final static String UPLOAD_MAXIMUM = "uploadMaximum";
    public final static String UPLOAD_MINIMUM = "uploadMinimum";
    public final static String UPLOAD_STREAM_INFO = "uploadStreamInfo";
    public final static String UPLOAD_RESULTS = "uploadResults";
    public final static String UPLOAD_DURATION = "uploadDuration";
    public final static String UPLOAD_DATA_INTERVAL = "uploadDataInterval";
    public final static String UPLOAD_LOCATION_START = "uploadLocationStart";
    public final static String UPLOAD_LOCATION_END = "uploadLocationEnd";

    /**
     * upload server-side
     * upload results are stored in a single String with all results separated by a pipe-symbol | as separator.
     * Additionally uploadServerAverage, uploadServerMaximum and uploadServerMinimum are included
     */
    public final static String UPLOAD_SERVER_AVERAGE = "uploadServerAverage";
    public final static String UPLOAD_SERVER_MAXIMUM = "uploadServerMaximum";
    public final static String UPLOAD_SERVER_MINIMUM = "uploadServerMinimum";
    public final static String UPLOAD_SERVER_RESULTS = "uploadServerResults";

    /**
     * Read with getLong, so these must be Longs; a value of zero or below is shown as "n/a" rather
     * than passed to TimeFormatter.
     */
    public final static String RTT_AVERAGE = "rttAverage";
    public final static String RTT_MAXIMUM = "rttMaximum";
    public final static String RTT_MINIMUM = "rttMinimum";
    /**
     * Keys ending in .nano match no formatting branch, because equalsIgnoreCase compares the whole
     * key, so they are shown through the whole-number fallback.
     */
    public final static String RTT_AVERAGE_NANO = "rttAverage.nano";
    public final static String RTT_MAXIMUM_NANO = "rttMaximum.nano";
    public final static String RTT_MINIMUM_NANO = "rttMinimum.nano";
    public final static String RTT_JITTER_AVERAGE_NANO = "rttJitterAvg.nano";
    public final static String RTT_JITTER_MAXIMUM_NANO = "rttJitterMax.nano";
    public final static String RTT_JITTER_MINIMUM_NANO = "rttJitterMin.nano";
    public final static String RTT_PACKETS_SENT = "rttPacketsSend";
    public final static String RTT_PACKETS_LOST = "rttPacketsLost";
    public final static String RTT_LOCATION_START = "rttLocationStart";
    public final static String RTT_LOCATION_END = "rttLocationEnd";

    /**
     * Unlike the RTT keys, the ICMP and gateway averages, minima and maxima are read with
     * getDouble and must be stored as Doubles.
     */
    public final static String ICMP_AVERAGE = "icmpAverage";
    public final static String ICMP_MAXIMUM = "icmpMaximum";
    public final static String ICMP_MINIMUM = "icmpMinimum";
    public final static String ICMP_AVERAGE_NANO = "icmpAverage.nano";
    public final static String ICMP_MAXIMUM_NANO = "icmpMaximum.nano";
    public final static String ICMP_MINIMUM_NANO = "icmpMinimum.nano";
    public final static String ICMP_JITTER_AVERAGE_NANO = "icmpJitterAvg.nano";
    public final static String ICMP_JITTER_MAXIMUM_NANO = "icmpJitterMax.nano";
    public final static String ICMP_JITTER_MINIMUM_NANO = "icmpJitterMin.nano";
    public final static String ICMP_PACKETS_SENT = "icmpPacketsSend";
    public final static String ICMP_PACKETS_LOST = "icmpPacketsLost";
    public final static String ICMP_LOCATION_START = "icmpLocationStart";
    public final static String ICMP_LOCATION_END = "icmpLocationEnd";

    public final static String ICMP_GATEWAY_AVERAGE = "icmpGatewayAverage";
    public final static String ICMP_GATEWAY_MINIMUM = "icmpGatewayMinimum";
    public final static String ICMP_GATEWAY_MAXIMUM = "icmpGatewayMaximum";
    public final static String ICMP_GATEWAY_AVERAGE_NANO = "icmpGatewayAverage.nano";
    public final static String ICMP_GATEWAY_MINIMUM_NANO = "icmpGatewayMinimum.nano";
    public final static String ICMP_GATEWAY_MAXIMUM_NANO = "icmpGatewayMaximum.nano";
    /**
     * Holds a Double fraction that is shown multiplied by 100 as a percentage.
     */
    public final static String ICMP_GATEWAY_PACKETLOSS = "icmpGatewayPacketloss";
    public final static String ICMP_GATEWAY_JITTER_AVERAGE_NANO = "icmpGwJitterAvg.nano";
    public final static String ICMP_GATEWAY_JITTER_MAXIMUM_NANO  = "icmpGwJitterMax.nano";
    public final static String ICMP_GATEWAY_JITTER_MINIMUM_NANO = "icmpGwJitterMin.nano";
    public final static String ICMP_GATEWAY_PACKETS_SENT = "icmpGwPacketsSend";
    public final static String ICMP_GATEWAY_PACKETS_LOST = "icmpGwPacketsLost";


    /**
     * dns server and target
     */
    public final static String DNS_SERVER = "dnsServer";
    public final static String DNS_SERVER_IP = "dnsIp";
    public final static String DNS_TARGET = "dnsTarget";
    public final static String DNS_TARGET_IP = "dnsTargetIp";
    public final static String DNS_TIME_1ST = "dnsTime1st";
    public final static String DNS_TIME_2ND = "dnsTime2nd";
    public final static String DNS_TIME_1ST_NANO = "dnsTime1st.nano";
    public final static String DNS_TIME_2ND_NANO = "dnsTime2nd.nano";
    public final static String DNS_LOCATION_START = "dnsLocationStart";
    public final static String DNS_LOCATION_END = "dnsLocationEnd";

    /**
     * traceroute
     */
    public final static String TRACEROUTE_DATA = "tracerouteData";
    public final static String TRACEROUTE_REFERENCE = "tracerouteRef";

    /**
     * Bytes
     */
    public final static String DOWNLOADED_BYTES = "downloadedBytes";
    public final static String UPLOADED_BYTES = "uploadedBytes";
    public final static String TOTAL_BYTES = "totalBytes";

    /**
     * connection type description
     */
    public final static String CONNECTION_TYPE = "connectionType";
    public final static String SATELLITE_CONNECTION_TYPE = "satelliteConnectionType";

    /**
     * GSM
     * networkCell holds (null) when no data is available or Cell-Id of the serving GSM Cell.
     * gsmSignalStrength holds (null) when no data (rxlev) is available  or signal strength as received by the MS rxlev.
     * networkType specifies (null) or "GSM" for the network type in case of mobile connection, or (null) or "WIFI" in case of wireless connection.
     */
    public final static String OPERATOR_SIM = "operatorSim";
    /**
     * Stored as any Number; a value of zero or below is shown as "n/a", otherwise the number is
     * followed by NETWORK_TYPE in parentheses when that key is set.
     */
    public final static String NETWORK_CELL = "networkCell";
    public final static String GSM_SIGNALSTRENGTH = "gsmSignalStrength";
    public final static String NETWORK_TYPE = "networkType";
    /**
     * Read only as a fallback when GSM_SIGNALSTRENGTH is negative or 99; both are read with
     * getLong and default to -1 when missing.
     */
    public final static String NETWORK_CELL_ASU = "networkCell.Asu";
    public final static String NETWORK_CELL_DBM = "networkCell.dBm";

    /**
     * WiFi parts ... networkCell, networkType and GSM_SIGNALSTRENGTH are used for WiFi data
     * (null) shows no value
     */
    public final static String WIFI_SSID = "wifiSSID";
    public final static String WIFI_BSSID = "wifiBSSID";
    /**
     * Read with getLong, so it must be a Long; it is printed followed by " dBm".
     */
    public final static String WIFI_RSSI = "wifiRssi";
    public final static String WIFI_CHANNEL = "wifiChannel";
    public final static String WIFI_RADIO_TYPE = "wifiRadioType"; // 802.11 b/g/n/ac/ax

    public final static String DEVICE_IP = "deviceIP";
    public final static String EXTERNAL_IP = "externalIP";
    public final static String CLIENT_ISP_NAME = "clientISPName";
    public final static String CLIENT_ISP_DOMAIN = "clientISPDomain";

    /**
     * Location information
     * device latitude, longitude, altitude, velocity, distance and accuracy
     */
    public final static String DEVICE_LATITUDE = "deviceLatitude";
    /**
     * A value of exactly 0 counts as no fix, both in the formatter and in hasGPSCoordinates.
     */
    public final static String DEVICE_LONGITUDE = "deviceLongitude";
    /**
     * Altitude, velocity and distance use -1 as the "no value" marker, compared exactly through
     * Double.equals.
     */
    public final static String DEVICE_ALTITUDE = "deviceAltitude";
    public final static String DEVICE_VELOCITY = "deviceVelocity";
    public final static String DEVICE_DISTANCE = "deviceDistance";
    /**
     * An accuracy of zero or below makes accuracy, velocity and distance all display as "n/a".
     */
    public final static String DEVICE_ACCURACY = "deviceAccuracy";
    /**
     * Divisor of the velocity estimate used when distance is too small against accuracy.
     */
    public final static String DEVICE_DISTANCEDURATION = "deviceDistanceDuration";

    /**
     * Test Server
     */
    public final static String TEST_SERVERNAME = "testServerName";
    public final static String TEST_SERVERDOMAIN = "testServerDomain";
    public final static String TEST_SERVERIP = "testServerIP";
    public final static String TEST_SERVERPORT = "testServerPort";
    public final static String TEST_SERVERCITY = "testServerCity";
    public final static String TEST_SERVERSTATE = "testServerState";
    public final static String TEST_SERVERCOUNTRY = "testServerCountry";

    /**
     * Subscription entries are Strings; an empty value is displayed as "-".
     */
    public final static String TEST_SUBSCRIPTION_STATUS = "subscriptionStatus";
    public final static String TEST_SUBSCRIPTION_TYPE = "subscriptionType";
    public final static String TEST_SUBSCRIPTION_PROFILE = "subscriptionProfile";
    public final static String TEST_SUBSCRIPTION_MAX_DOWNLOAD = "subscriptionMaxDownload";
    public final static String TEST_SUBSCRIPTION_MAX_UPLOAD = "subscriptionMaxUpload";

    /**
     * Network information
     */
    public final static String NETWORK_INFORMATION = "networkInformation";
    public final static String LOCAL_ACCESS_INFO = "localAccessInfo";

    public final static String HSI_SERVER = "hsiServer";

    public final static String JAVA_RT_VERSION = "java.runtime.version";
    public final static String JAVA_VM_VENDOR = "java.vm.vendor";
    public final static String USER_AGENT = "UserAgent";
    public final static String JAVA_OS_NAME = "os.name";

    /**
     * User notes
     */
    public final static String USER_NOTES = "userNotes";

    // ----------- Member Variables -----------

    private final Map<Object, Object> data = new HashMap<>();

    /**
     * Held outside the data map, and nothing in this class keeps it in step with the TEST_TESTID
     * entry.
     */
    private long myTestId;

    // ----------- Constructors -----------

    public PerformanceDetails() {
    }

    /**
     * Sets only the id; the map starts empty either way, and the no-argument constructor leaves
     * the id at 0.
     */
    public PerformanceDetails(long myTestId) {
        this.myTestId = myTestId;
    }

    // ----------- Member Methods -----------

    public Map<Object, Object> getData() {
        // Returns the map itself, so changes made by the caller are seen by every later read and
        // by toString.
        return data;
    }

    public long getMyTestId() {
        return myTestId;
    }

    public void setMyTestId(long myTestId) {
        this.myTestId = myTestId;
    }

    /**
     * A null value is kept as a mapping, yet hasValue, the Optional readers, the typed getters and
     * getFormattedStringByKey all treat it as absent; only toString shows it, as "[null]".
     */
    public void putString(String key, String stringValue) {
        this.data.put(key, stringValue);
    }

    /**
     * Returns null for a missing key and throws ClassCastException if the stored value is not a
     * String.
     */
    public String getString(String key) {
        return (String) data.get(key);
    }

    /**
     * The boxed Long can be read back through getLong, optionalLong and getNullableLong, but
     * getDouble on the same key throws.
     */
    public void putLong(String key, long longValue) {
        this.data.put(key, Long.valueOf(longValue));
    }

    /**
     * The boxed Double can be read back through getDouble and optionalDouble, but getLong on the
     * same key throws.
     */
    public void putDouble(String key, double doubleValue) {
        this.data.put(key, Double.valueOf(doubleValue));
    }

    /**
     * A present key mapped to null counts as having no value.
     */
    public boolean hasValue(String key) {
        return this.data.get(key) != null;
    }

    /**
     * Missing and null both give an empty Optional; a value of another type throws
     * ClassCastException instead of giving empty.
     */
    public Optional<String> optionalString(String key) {
        if (!hasValue(key))
            return Optional.empty();
    	return Optional.ofNullable((String)data.get(key));
    }

    public Optional<Long> optionalLong(String key) {
        if (!hasValue(key))
            return Optional.empty();
    	return Optional.ofNullable((Long)data.get(key));
    }

    public Optional<Double> optionalDouble(String key) {
        if (!hasValue(key))
            return Optional.empty();
    	return Optional.ofNullable((Double)data.get(key));
    }

    /**
     * Defaults to 0, so a missing key cannot be told apart from a stored 0.
     */
    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    /**
     * Casting an Object to double unboxes a Double; a Long or any other Number stored under the
     * key throws ClassCastException.
     */
    public double getDouble(String key, double defaultValue) {
        Object o = data.get(key);
        if (o != null) {
            return (double) o;
        }
        return defaultValue;
    }

    /**
     * Defaults to 0, so a missing key cannot be told apart from a stored 0; use getNullableLong to
     * tell them apart.
     */
    public long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Casting an Object to long unboxes a Long; a Double or Integer stored under the key throws
     * ClassCastException.
     */
    public long getLong(String key, long defaultValue) {
        Object o = data.get(key);
        if (o != null) {
            return (long) o;
        }
        return defaultValue;
    }

    /**
     * Unlike getLong, a missing key gives null rather than a default.
     */
    public Long getNullableLong(String key) {
        Object o = data.get(key);
        if (o != null) {
            return (Long) o;
        }
        return null;
    }

    /**
     * Returns null for anything that is not a Number.
     */
    public String formatFloat(Object object) {
        if (object instanceof Number) {
            double number = ((Number) object).doubleValue();
            // "%f" always prints six decimals using the default locale's separator, so 47.5
            // becomes "47.500000" in an English locale.
            return String.format(Locale.getDefault(), "%f", number);
        }
        return null;
    }

    /**
     * Returns "Format Error" rather than null when the input is not a Number.
     */
    public String formatMegaBytes(Object object) {
        if (object instanceof Number) {
            long bytes = ((Number) object).longValue();
            // Divides by 1024 twice, so 5242880 bytes becomes 5.0 and prints as "5.00 MB";
            // longValue drops any fractional byte count first.
            double mbytes = (double) bytes / 1024 / 1024;
            return String.format(Locale.getDefault(), "%.2f MB", mbytes);
        }

        return "Format Error";
    }

    /**
     * Picks a rule by testing the key against each group in turn and returns from the first match;
     * keys up to APP_VERSION and the measurement groups are compared ignoring case, while from
     * OPERATOR_SIM on they are compared exactly, so a differently cased key there reaches the
     * fallback.
     */
    public String getFormattedStringByKey(String key) {
        Object obj = data.get(key);
        // A missing key or a null value yields null, before any branch runs.
        if (obj == null) {
            return null;
        }

        if (key.equalsIgnoreCase(USER_ID)) {
            return String.format(Locale.getDefault(), "%d", getLong(key));
        }

        if (key.equalsIgnoreCase(TEST_TESTID)) {
            return String.format(Locale.getDefault(), "%d", getLong(key));
        }

        if (key.equalsIgnoreCase(TEST_SERIESID)) {
            return String.format(Locale.getDefault(), "%d", getLong(key));
        }

        if (key.equalsIgnoreCase(TEST_TIMESTAMP)) {
            return Long.toString(getLong(key));
        }
        if (key.equalsIgnoreCase(TEST_DATE)) {
            // The date and time are derived from the timestamp in the JVM default time zone; the
            // stored string is used only when the timestamp is missing, zero or negative.
            long ts = getLong(TEST_TIMESTAMP);
            if (ts > 0) {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(ts));
            }
            return (String) obj;
        }

        if (key.equalsIgnoreCase(TEST_TIME)) {
            long ts = getLong(TEST_TIMESTAMP);
            if (ts > 0) {
                return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(ts));
            }
            return (String) obj;
        }

        // app version code and version
        if (key.equalsIgnoreCase(APP_VERSION_CODE)) {
            return ((Long) obj).toString();
        }

        if (key.equalsIgnoreCase(APP_VERSION)) {
            return (String) obj;
        }

        /**
         * location
         */
        if (key.equalsIgnoreCase(FCT_LOCATION_START) || key.equalsIgnoreCase(FCT_LOCATION_END)
                || key.equalsIgnoreCase(DOWNLOAD_LOCATION_START) || key.equalsIgnoreCase(DOWNLOAD_LOCATION_END)
                || key.equalsIgnoreCase(UPLOAD_LOCATION_START) || key.equalsIgnoreCase(UPLOAD_LOCATION_END)
                || key.equalsIgnoreCase(RTT_LOCATION_START) || key.equalsIgnoreCase(RTT_LOCATION_END)
                || key.equalsIgnoreCase(ICMP_LOCATION_START) || key.equalsIgnoreCase(ICMP_LOCATION_END)) {
            return ((String) obj).replace("|", ",");
        }

        if (key.equalsIgnoreCase(FCT_RESULT)) {
            // Unlike the RTT branch, there is no guard for zero or negative values; the Long is
            // passed to TimeFormatter unchanged.
            return TimeFormatter.formatTimeDeleteIt(getLong(key));
        }

        // downloads
        if(key.equalsIgnoreCase(DOWNLOADED_BYTES) || key.equalsIgnoreCase(UPLOADED_BYTES)
                || key.equalsIgnoreCase(TOTAL_BYTES)) {
            // Byte counts of any Number type go through formatMegaBytes.
            return formatMegaBytes(obj);
        }

        if (DOWNLOAD_AVERAGE.equalsIgnoreCase(key) || DOWNLOAD_MAXIMUM.equalsIgnoreCase(key)
                || DOWNLOAD_MINIMUM.equalsIgnoreCase(key)) {
            // Speeds are read with getLong and therefore must be stored as Longs.
            return SpeedFormatter.formatSpeed(getLong(key));
        }

        if (DOWNLOAD_RESULTS.equalsIgnoreCase(key)) {
            return ((String) obj).replace("|", ",");
        }

        // uploads
        if (UPLOAD_AVERAGE.equalsIgnoreCase(key) || UPLOAD_MAXIMUM.equalsIgnoreCase(key)
                || UPLOAD_MINIMUM.equalsIgnoreCase(key)) {
            return SpeedFormatter.formatSpeed(getLong(key));
        }

        if (UPLOAD_RESULTS.equalsIgnoreCase(key)) {
            return ((String) obj).replace("|", ",");
        }

        if (UPLOAD_SERVER_AVERAGE.equalsIgnoreCase(key) || UPLOAD_SERVER_MAXIMUM.equalsIgnoreCase(key)
                || UPLOAD_SERVER_MINIMUM.equalsIgnoreCase(key)) {
            return SpeedFormatter.formatSpeed(getLong(key));
        }

        if (UPLOAD_SERVER_RESULTS.equalsIgnoreCase(key)) {
            return ((String) obj).replace("|", ",");
        }

        // rtt
        if (RTT_MINIMUM.equalsIgnoreCase(key) || RTT_AVERAGE.equalsIgnoreCase(key)
                || RTT_MAXIMUM.equalsIgnoreCase(key)) {
            if (getLong(key) > 0) {
                return TimeFormatter.formatTimeDeleteIt(getLong(key));
            } else {
                return ("n/a");
            }
        }

        // ICMP, ICMP Gateway, ICMP Gateway Packet Loss
        if (ICMP_MINIMUM.equalsIgnoreCase(key) || ICMP_AVERAGE.equalsIgnoreCase(key)
                || ICMP_MAXIMUM.equalsIgnoreCase(key)
                || ICMP_GATEWAY_AVERAGE.equalsIgnoreCase(key)
                || ICMP_GATEWAY_MINIMUM.equalsIgnoreCase(key)
                || ICMP_GATEWAY_MAXIMUM.equalsIgnoreCase(key)) {
            // A missing value cannot occur here, because obj is already non-null, so 0 only comes
            // from a stored zero.
            double d = getDouble(key);
            if (d > 0) {
                // The Double is scaled by one million and truncated before formatting, so 12.5
                // becomes 12500000.
                return TimeFormatter.formatTimeExact((long) (d * 1000000), 1);
            } else {
                return ("n/a");
            }
        }

        if (ICMP_GATEWAY_PACKETLOSS.equalsIgnoreCase(key)) {
            // The fraction is scaled to percent with one decimal, so 0.025 becomes "2.5%"; the
            // default locale still decides the decimal separator.
            return String.format("%.1f%%", getDouble(key) * 100);
        }

        // GSM values
        if (key.equals(OPERATOR_SIM)) {
            return (String) obj;
        }

        if (key.equals(NETWORK_CELL)) {
            String networkType = getString(NETWORK_TYPE);

            // Any Number type works here, since the value is read through Number rather than
            // getLong.
            if (((Number) obj).longValue() > 0) {
                if (networkType == null) {
                    return String.format(Locale.getDefault(), "%d", ((Number) obj).longValue());
                } else {
                    return String.format(Locale.getDefault(), "%d (%s)",
                            ((Number) obj).longValue(), networkType);
                }
            } else {
                return ("n/a");
            }
        }

        if (key.equals(GSM_SIGNALSTRENGTH)) {
            String format = "%d dBm, %d asu";
            String formatNetworkType = "%d dBm, %d asu (%s)";

            long signalStrength = ((Number) obj).longValue();
            String networkType = getString(NETWORK_TYPE);
            // The -1 defaults mark a missing ASU or dBm entry for the test below.
            long asu = getLong(NETWORK_CELL_ASU, -1);
            long dbm = getLong(NETWORK_CELL_DBM, -1);

            // A negative strength or the value 99 falls back to the separately stored ASU and dBm;
            // if ASU is also missing or 99 the result is "n/a", and if only dBm is missing it
            // prints as -1 dBm.
            if (signalStrength < 0 || signalStrength == 99) {
                if (-1 == asu || asu == 99) {
                    return ("n/a");
                } else if (networkType != null) {
                    return String.format(Locale.getDefault(), formatNetworkType, dbm, asu, networkType);
                } else {
                    return String.format(Locale.getDefault(), format, dbm, asu);
                }
            } else {
                // dBm derived from the signal strength: (asu * 2) - 113
                long dbmValue = ((2 * ((Number) obj).longValue()) - 113);
                return String.format(Locale.getDefault(), format, dbmValue, signalStrength);
            }
        }

        if (key.equals(PerformanceDetails.WIFI_SSID)) {
            String ssid = (String) obj;
            // Removes every double and single quote, so "\"abc\"" is shown as abc; an empty SSID
            // is returned as it is.
            if (!ssid.isEmpty()) {
                ssid = ssid.replace("\"", "");
                ssid = ssid.replace("'", "");
            }
            return ssid;
        }

        if (key.equals(PerformanceDetails.WIFI_BSSID)) {
            return (String) obj;
        }

        if (key.equals(WIFI_RSSI)) {
            long dbm = getLong(key);
            return String.format("%d dBm", dbm);
        }


        if (key.equals(DEVICE_LONGITUDE) || key.equals(DEVICE_LATITUDE)) {
            // Zero is the no-fix marker; any other value is printed with six decimals through
            // formatFloat.
            if (((Number) obj).doubleValue() != 0) {
                return formatFloat(obj);
            } else {
                return ("n/a");
            }
        }

        if (key.equals(DEVICE_ALTITUDE)) {
            double a = this.getDouble(DEVICE_ALTITUDE);
            // Only exactly -1 is treated as no value; -1.5 or 0 still print, for example "0 m".
            if (Double.valueOf(a).equals(-1d)) {
                return ("n/a");
            } else {
                return String.format(Locale.getDefault(), "%.0f m", this.getDouble(key));
            }
        }

        if (key.equals(DEVICE_ACCURACY)) {
            double accuracy = this.getDouble(DEVICE_ACCURACY);
            // Zero or negative accuracy means no estimate, and the same test also blocks velocity
            // and distance.
            if(accuracy <= 0) {
                return ("n/a");
            } else {
                return String.format(Locale.getDefault(), "%.0f m", this.getDouble(key));
            }
        }

        if (key.equals(DEVICE_VELOCITY)) {
            double velocity = this.getDouble(DEVICE_VELOCITY);
            if (Double.valueOf(velocity).equals(-1d)) {
                return ("n/a");
            }
            double accuracy = this.getDouble(DEVICE_ACCURACY);
            if (accuracy <= 0) {
                return ("n/a");
            }
            double dist = this.getDouble(DEVICE_DISTANCE);
            double time = this.getDouble(DEVICE_DISTANCEDURATION); // seconds

            // The measured velocity is shown only when the distance travelled exceeds five times
            // the accuracy radius; otherwise movement may be noise and only an upper bound is
            // shown.
            if (accuracy * 5 < dist) {
                return String.format(Locale.getDefault(), "%.0f km/h", velocity);
            } else {
                // calculate speed based on estimated accuracy
                velocity = ((accuracy * 5) / 1000) / (time / (3600));
                // let minimum velocity be 5 km/h
                velocity = (velocity < 5) ? 5 : velocity;

                return String.format(Locale.getDefault(), "< %.0f km/h", velocity);
            }
        }

        if (key.equals(DEVICE_DISTANCE)) {
            double dist = this.getDouble(DEVICE_DISTANCE);
            if (Double.valueOf(dist).equals(-1d)) {
                return ("n/a");
            }
            double accuracy = this.getDouble(DEVICE_ACCURACY);
            if (accuracy <= 0) {
                return ("n/a");
            }

            if (accuracy * 5 < dist) {
                // discard decimals from meters
                dist = (long) dist / 10.0;
                dist = dist * 10;

                return String.format(Locale.getDefault(), "%.0f m", dist);
            } else {
                // return estimated accuracy
                dist = (long) (accuracy * 5) / 10.0;
                dist = dist * 10;
                dist = (dist < 10) ? 10 : dist;

                return String.format(Locale.getDefault(), "< %.0f m", dist);
            }
        }

        if (key.equals(PerformanceDetails.TEST_SUBSCRIPTION_STATUS)
                || key.equals(PerformanceDetails.TEST_SUBSCRIPTION_TYPE)
                || key.equals(PerformanceDetails.TEST_SUBSCRIPTION_PROFILE)
                || key.equals(PerformanceDetails.TEST_SUBSCRIPTION_MAX_DOWNLOAD)
                || key.equals(PerformanceDetails.TEST_SUBSCRIPTION_MAX_UPLOAD)) {
            // getString casts, so a non-String subscription value throws ClassCastException here.
            String subscriptionString = getString(key);
            if (subscriptionString != null && !subscriptionString.isEmpty()) {
                return subscriptionString;
            } else {
                return "-";
            }
        }

        if (key.equals(DOWNLOAD_STREAM_INFO) || key.equals(UPLOAD_STREAM_INFO)) {
            String streamString = getString(key);
            if (streamString != null && !streamString.isEmpty()) {
                return streamString;
            } else {
                return "-";
            }
        }


        // A Double reaching the fallback loses its fraction, so 3.9 prints as "3"; a value that is
        // neither String nor Number throws ClassCastException.
        if (obj instanceof String) {
            return (String) obj;
        } else {
            return String.format(Locale.getDefault(), "%d", ((Number) obj).longValue());
        }

    }

    public boolean hasGPSCoordinates() {
        // Missing keys read as 0 through getDouble, so the result is false only when neither
        // coordinate is stored with a non-zero value.
        Number longitude = this.getDouble(DEVICE_LONGITUDE);
        Number latitude = this.getDouble(DEVICE_LATITUDE);

        // The autoboxed Doubles are compared with equals, so a single non-zero coordinate is
        // enough for true.
        return !longitude.equals(0d) || !latitude.equals(0d);
    }

    @Override
    public String toString() {
        // Writes one "key=value" line per entry, with null values written as "[null]"; the order
        // follows HashMap iteration, which is not defined.
        StringBuilder sb = new StringBuilder();
        for (Object key : data.keySet()) {
            Object o = data.get(key);
            sb.append(key.toString()).append("=").append((o != null) ? o.toString() : "[null]").append("\n");
        }
        return sb.toString();
    }
}
