/*
 * Wraps a list of BufferBloatCSVResult entries, empty by default.
 */
package ch.dorlavo.uxtest.services

internal data class BufferBloatCSVResults(val results: List<BufferBloatCSVResult> = emptyList())
