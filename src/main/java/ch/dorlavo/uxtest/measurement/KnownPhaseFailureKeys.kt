/*
 * Holds the string keys for fatal measurement failures as compile-time constants.
 */
package ch.dorlavo.uxtest.measurement

@Suppress("MemberVisibilityCanBePrivate")
object KnownPhaseFailureKeys {
    const val fatal_noInternet = "measurement.failure.noInternet"
    const val fatal_noRefSystem = "measurement.failure.noReferenceSystem"
    const val fatal_invalidSetup = "measurement.failure.invalidSetup"
}
