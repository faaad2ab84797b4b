/*
 * Reads the stored tray menu preference, treating a missing or non-true value as false.
 */
package ch.dorlavo.uxtest

suspend fun AppPreloader.isTrayMenuShown(): Boolean {
    return performanceDB.getPreference<Boolean>("app.showTrayMenu") == true
}
