/*
 * Picks the UI language, applies it to the injected Resource and passes the chosen Locale to a
 * callback. A configured language is used when the resource's available-language string contains
 * it; otherwise a coroutine on the JavaFX thread asks SystemService for one, with English as the
 * fallback. In that second path the callback runs later, not before this method returns.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.model.AppSettings
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ResourceInitializer : KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }
    private val appSettings by inject<AppSettings>()
    private val resource by inject<Resource>()
    private val systemService by inject<SystemService>()

    fun initializeResource(acceptLocale : (locale : Locale) -> Unit = { _ -> }) {
        // This is a substring test on one string, so a tag such as "de" passes wherever those
        // letters appear in the text.
        if (appSettings.language != null &&
            resource.getSafeString("menu.basic.language.available").contains(appSettings.language!!) ) {
            logger.info("[Settings] Switching locale to '${appSettings.language}'.")

            val locale =  Locale.forLanguageTag(appSettings.language!!) ?: Locale.ENGLISH
            locale.let { language ->
                resource setLanguage language.language
                acceptLocale(language)
            }
        } else {
            // No supported language configured: detect it from the system
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                val locale: Locale? = try {
                        systemService.getSystemLanguage()
                } catch(error: Exception) {
                    logger.error("[SystemService] Couldn't detect the systems language.", error)
                    null
                }

                // The apply block logs the warning only when locale is null.
                val useLocale = locale ?: Locale.ENGLISH.apply {
                    logger.warn("[SystemService] Fallback to to ${toLanguageTag()}")
                }

                logger.info("[SystemService] Switching locale to '${useLocale}'.")

                resource setLocale useLocale
                acceptLocale(useLocale)
            }
        }
    }
}
