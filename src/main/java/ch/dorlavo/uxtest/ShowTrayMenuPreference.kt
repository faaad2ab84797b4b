package ch.dorlavo.uxtest

@JvmSynthetic
suspend fun App.showTrayMenuPreference(): Boolean =
    performanceDB.getPreference("app.showTrayMenu")
