/*
 * Reports whether the JavaFX platform preferences currently select the dark color scheme.
 */
package ch.dorlavo.uxtest

import javafx.application.ColorScheme
import javafx.application.Platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.withContext

@JvmSynthetic
internal suspend fun isDarkColorScheme(): Boolean = withContext(Dispatchers.JavaFx) {
    Platform.getPreferences().colorScheme == ColorScheme.DARK
}
