/*
 * Exposes the schema version number, 4, as a compile-time constant for the database code.
 */
package ch.dorlavo.uxtest.db

object  CurrentDatabaseVersion {
    const val VERSION = 4
}
