/*
 * Returns true only when the stored "app.showTrayMenu" preference is Boolean true; false or null
 * yield false.
 */
package ch.dorlavo.uxtest

@JvmSynthetic
suspend fun App.showTrayMenuPreference(): Boolean =
    performanceDB.getPreference<Boolean>("app.showTrayMenu") == true
