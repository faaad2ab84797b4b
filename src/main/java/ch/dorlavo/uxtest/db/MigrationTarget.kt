/*
 * Identifies which data source a migration runs against.
 */
package ch.dorlavo.uxtest.db

enum class MigrationTarget {
    /**
     * ALL migrations apply only their functions, once per run.
     */
    PREFERENCES, PERFORMANCE, BUFFERBLOAT, ALL
}
