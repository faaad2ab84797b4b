/*
 * Bundles optional data sources for the preferences, performance and bufferbloat databases with
 * the target being migrated. A target-specific holder fills only its matching source.
 */
package ch.dorlavo.uxtest.db

import javax.sql.DataSource

data class DataSourceHolder(
    val target: MigrationTarget = MigrationTarget.ALL,
    val preferences: DataSource? = null,
    val performance: DataSource? = null,
    val bufferBloat: DataSource? = null,
) {
    /**
     * ALL has no single source, so it yields null.
     */
    fun forTarget(): DataSource? = when(target) {
        MigrationTarget.ALL -> null
        MigrationTarget.PREFERENCES -> preferences
        MigrationTarget.PERFORMANCE -> performance
        MigrationTarget.BUFFERBLOAT -> bufferBloat
    }

    /**
     * ALL is left out of the map, and any source that was not given maps to null.
     */
    fun toMap(): Map<MigrationTarget, DataSource?> = mapOf(
        MigrationTarget.PREFERENCES to preferences,
        MigrationTarget.PERFORMANCE to performance,
        MigrationTarget.BUFFERBLOAT to bufferBloat,
    )

    companion object {
        // For target-based migrations
        fun buildForTarget(target: MigrationTarget, dataSource: DataSource): DataSourceHolder? = when(target) {
            // For example, buildForTarget(PERFORMANCE, ds) sets only performance, and forTarget()
            // on that holder then returns ds; ALL builds no holder at all.
            MigrationTarget.ALL -> null
            MigrationTarget.PREFERENCES -> DataSourceHolder(target, preferences = dataSource)
            MigrationTarget.PERFORMANCE -> DataSourceHolder(target, performance = dataSource)
            MigrationTarget.BUFFERBLOAT -> DataSourceHolder(target, bufferBloat = dataSource)
        }
    }
}
