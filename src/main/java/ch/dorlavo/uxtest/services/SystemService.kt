/*
 * Finds the system locale once, caches it, and decides from it whether the language reads right to
 * left; isRTL blocks its caller while the lookup runs.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.getSystemLocale
import java.text.Bidi
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

class SystemService(override val coroutineContext: CoroutineContext = Dispatchers.Default) : CoroutineScope {
    companion object {
        @JvmStatic
        val RTL_LANGUAGES = setOf("ar", "he", "fa", "ur", "ps", "sd", "ug", "yi")
    }

    // System locale, looked up once and then reused
    private var cache: Locale? = null

    suspend fun getSystemLanguage(): Locale? {
        // A null locale is never stored, so it is looked up again on every call.
        return cache ?: withContext(coroutineContext) {
            getSystemLocale().also { cache = it }
        }
    }

    /**
     * Gives null without a locale; a listed code such as "ar" is true, others are judged by Bidi
     * on the language's own display name.
     */
    fun isRTL() = runBlocking {
        when (val locale = getSystemLanguage()) {
            null -> null
            else -> if (RTL_LANGUAGES.contains(locale.language)) true else Bidi(cache!!.getDisplayLanguage(cache!!), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).isRightToLeft
        }
    }
}
