/*
 * Drives the collapsible description card on the buffer bloat page: it fills in the translated
 * title and body text and keeps the card's shown or hidden state in the preference store. init()
 * must run before toggleCard, because it creates the toggle helper that toggleCard uses. On start,
 * init reads the saved visibility and applies it without animation. Each toggle writes the
 * resulting visibility back. Preference reads and writes run in coroutines on the JavaFX thread,
 * and their errors go to the logger-backed handler.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.ToggleCardHelper
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatDBService
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DescriptionCardController(ui: DescriptionCard) : UIController<DescriptionCard>(ui), KoinComponent {
    private val logger by lazy { createLogger(this) }
    private val resource: Resource by inject()
    private val dbService: BufferBloatDBService by inject()

    private lateinit var toggleCardHelper: ToggleCardHelper

    fun toggleCard(event: MouseEvent?, header: HBox, content: VBox?, forceHide: Boolean? = null, noAnimation: Boolean = false) {
        val visible = toggleCardHelper.toggleCard(
            event, header, content,
            forceHide = forceHide,
            noAnimation = noAnimation
        )
        // The value saved is the visibility that the helper reported for this toggle, so the
        // stored preference follows the card's actual state.
        CoroutineScope(Dispatchers.JavaFx).launch(
            exceptionHandler(logger)
        ) {
            dbService.setPreference("bufferBloat.description.visible", visible)
        }

    }

    fun init() {
        // The helper is exclusive, has no group and uses animation by default.
        toggleCardHelper = ToggleCardHelper(noAnimation = false, exclusive = true, group = null)

        // The listener re-translates both texts on every locale change, and the direct call below
        // fills them in for the first time.
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
        CoroutineScope(Dispatchers.JavaFx).launch(
            exceptionHandler(logger)
        ) {
            dbService.getPreference("bufferBloat.description.visible", true).run {
                // A stored false or null hides the card, and only a stored true shows it.
                val hidden = (this as Boolean?) != true
                ui.apply {
                    if (hidden) {
                        toggleCardHelper.hide(cardPane.header, cardPane.content, noAnimation = true)
                    } else {
                        toggleCardHelper.show(cardPane.header, cardPane.content, noAnimation = true)
                    }
                }
            }
        }
    }

    private fun updateLanguage() {
        ui.apply {
            cardPane.title.text = "measurement.bufferBloat.card.description.title".translate(
                resource
            )
            description.text = "measurement.bufferBloat.card.description.text".translate(
                resource
            )
        }
    }
}
