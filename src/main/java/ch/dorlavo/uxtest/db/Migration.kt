/*
 * Describes one migration for a target: SQL statements plus functions that take the holder and a
 * flag and return a Boolean.
 */
package ch.dorlavo.uxtest.db

data class Migration (
    val description: String,
    val target: MigrationTarget,
    val statements: List<String> = emptyList(),
    val functions: List<((DataSourceHolder, Boolean) -> Boolean)> = emptyList()
)
