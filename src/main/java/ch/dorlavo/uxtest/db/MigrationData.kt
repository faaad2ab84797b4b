/*
 * Merges the version-keyed migration pairs from V2, V3 and V4 into one map; if two versions share
 * a key, the later pair wins.
 */
package ch.dorlavo.uxtest.db

import ch.dorlavo.uxtest.db.migration.V2
import ch.dorlavo.uxtest.db.migration.V3
import ch.dorlavo.uxtest.db.migration.V4

object MigrationData {
    @JvmStatic
    val migrations: Map<Int, List<Migration>> = mapOf(
        V2.migrations,
        V3.migrations,
        V4.migrations
    )
}
