// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data), written from its callers in this program.
package ch.dorlavo.speedtest.library.data

/** Common supertype of the measurement results. */
abstract class Result
