// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.exception), written from its callers in this program.
package ch.dorlavo.speedtest.library.exception

/** A measurement could not be set up or run (bad configuration, server unreachable, network failure). */
class PerformanceException(message: String, cause: Throwable? = null) : Exception(message, cause)
