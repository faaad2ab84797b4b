/*
 * Maps IP address kinds to the strings stored in the database.
 */
package ch.dorlavo.uxtest.db

enum class IPAddressType(val dbName: String) {
    IPv4("IPv4"),
    IPv6("IPv6"),
    UNKNOWN("unknown");

    override fun toString(): String = dbName

    companion object {
        @JvmStatic
        fun fromDbName(dbName: String): IPAddressType {
            // The match is exact and case-sensitive, so "ipv4" gives UNKNOWN.
            return entries.find { it.dbName == dbName } ?: UNKNOWN
        }
    }
}
