package ch.dorlavo.uxtest.utils

/**
 * const vals are inlined where they are used, so dependent code must be recompiled after a change.
 */
object StringConstants {
    // System property keys
    const val SYSTEM_JAVA_RT_VERSION = "java.runtime.version"
    const val SYSTEM_JAVA_VM_VENDOR = "java.vm.vendor"
    const val SYSTEM_OS_NAME = "os.name"
    const val SYSTEM_OS_VERSION = "os.version"

    // Key for global http user agent
    const val USER_AGENT = "UserAgent"

    // Server connection data
    const val DORLAVO_PERFORMANCE_URL = "performance.speedtest.example"

    // String constants
    const val USER_PATH = "/.dorlavo/performance/"
    const val DASH = "-"
    const val DOUBLE_DASH = "--"
    const val VALUE_SEPARATOR = "|"
    const val SPACE = " "
    const val NEW_LINE = "\n"
    const val EMPTY = ""
    const val COMMA = ","
    const val NOT_AVAILABLE = "n/a"

    // db version
    const val MIGRATION_PREFERENCES = "preferences"
    const val MIGRATION_RESULTS = "results"
    const val MIGRATION_BUFFERBLOAT = "bufferbloat"

    // db settings
    const val DB_FILE_NAME_PREFERENCES = "settings.db"
    const val DB_FILE_NAME_PERFORMANCE = "performance.db"
    const val DB_FILE_NAME_BUFFERBLOAT = "bufferbloat.db"
    const val DB_NAME = "perf"
    /**
     * Both %s are filled in order: base dir, then db file name. The middle segment repeats
     * USER_PATH and must change with it. Example: "/home/u" and "performance.db" give
     * "jdbc:sqlite:/home/u/.dorlavo/performance/performance.db".
     */
    const val JDBC_URL_TEMPLATE = "jdbc:sqlite:%s/.dorlavo/performance/%s" // (base dir, db file name)

    // performance/upload data
    const val METADATA_FILE_NAME = "metadata.json"
    const val MANIFEST_FILE_NAME = "manifest.json"

    // paths
    const val TEMP_DIR_NAME = "temp"
    /**
     * Spells out USER_PATH + TEMP_DIR_NAME + "/". Keep it in step with both.
     */
    const val TEMP_DIR_PATH = "/.dorlavo/performance/temp/"

    // parameters
    const val UNDERSCORE = "_"
    const val OVERRIDE_PROPERTIES_FILE_NAME = "override"

    // resources and server info
    const val RESOURCE_PATH = "/res/"
    const val SERVER_LIST_JSON = "server-list.json"
    const val APP_DIR_NAME = "/app"

    // connection urls
    const val GOOGLE_URL = "google.com"

    // server connection data constants
    const val CGI_SERVER: String = "ux.speedtest.example"
    const val CGI_PATH: String = "speedtest"
    const val CGI_ENDPOINT: String = "getIDwithUUID.jsp"
    /**
     * Already holds "?" and "=", so the UUID value is appended directly after CGI_ENDPOINT.
     */
    const val CGI_URL_PARAM: String = "?UUID="

    const val INITIALIZE_ENDPOINT: String = "initialise.php"
    const val TCP_DL_ENDPOINT: String = "downloadtest.php"
    const val TCP_UL_ENDPOINT: String = "uploadtest.php"
    const val TCP_RESULT_UPLOAD_ENDPOINT: String = "getuploadresult.php"
    const val TCP_RESULT_UPLOAD_REDIRECT_ENDPOINT: String = "redirect.php"
}
