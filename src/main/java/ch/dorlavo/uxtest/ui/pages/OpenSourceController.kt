package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.ToggleCardHelper
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import ch.dorlavo.uxtest.utils.gotoUrl
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import tools.jackson.module.kotlin.readValue

/**
 * Fills the open-source page with one card per library the program ships. The list is the
 * resource /res/open-source.json, written by the build from its runtime dependencies.
 */
internal class OpenSourceController(ui: OpenSource) : UIController<OpenSource>(ui), KoinComponent {
    private val logger by lazy { createLogger(this) }
    private val toggleCardHelper = ToggleCardHelper()

    fun init() {
        val cards = ui.cardsContainer ?: return
        // The page is kept between visits, so the cards are built once.
        if (cards.children.isEmpty()) {
            loadLicenses().forEach { cards.children += ui.buildLicenseCard(it).card }
        }
    }

    /** The libraries as maps with the keys name, type, desc, link and text; entries without a value are left out. */
    internal fun loadLicenses(): List<Map<String, String>> = try {
        OpenSourceController::class.java.getResourceAsStream("/res/open-source.json")?.use { stream ->
            createDefaultObjectMapper().readValue<List<Map<String, String?>>>(stream).map { entry ->
                entry.filterValues { it != null }.mapValues { it.value!! }
            }
        } ?: emptyList()
    } catch (e: Exception) {
        logger.warn("Couldn't read the list of open-source libraries: ${e.message}", e)
        emptyList()
    }

    fun toggleCard(event: MouseEvent?, header: HBox, content: VBox?, animate: Boolean) {
        toggleCardHelper.toggleCard(event, header, content, noAnimation = !animate)
    }

    fun openUrl(url: String) = url.gotoUrl()
}
