/*
 * Export formats for results: CSV, flat JSON or plain JSON.
 */
package ch.dorlavo.uxtest.services

enum class ExportResultsType {
    CSV,
    JSON_FLAT,
    JSON,
}
