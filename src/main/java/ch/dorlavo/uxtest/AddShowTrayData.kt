/*
 * Puts the "app.showTrayMenu" preference, read on the Default dispatcher, into the given map under
 * the "show_tray" key.
 */
package ch.dorlavo.uxtest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmSynthetic
suspend fun App.addShowTrayData(map: MutableMap<String, Any?>) {
    map["show_tray"] = withContext(Dispatchers.Default) { performanceDB.getPreference("app.showTrayMenu") }
}
