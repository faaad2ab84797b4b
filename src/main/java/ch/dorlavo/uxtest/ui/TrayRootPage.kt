/*
 * Builds the root page of the tray menu: a bold title, buttons that open the measurement and
 * results pages through goTo, and a settings button pinned to the bottom that reports through
 * trigger instead of switching pages. A locale listener registered in build keeps every label in
 * the current language, and dispose removes it, so build must run before dispose, which otherwise
 * throws because the lateinit listener is still unset.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.uxtest.res.translate
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import org.kordamp.ikonli.materialdesign2.MaterialDesignV

class TrayRootPage(
    trayMenu: TrayMenu,
    goTo: (TrayMenuPage) -> Unit,
    trigger: (TrayMenuTrigger) -> Unit
) : ATrayMenuPage(trayMenu, null, {}, goTo, trigger), KoinComponent {

    private val resource: Resource by inject()
    // Set only in build; it holds the exact instance registered on the locale property, so dispose
    // can remove that same one.
    private lateinit var listener: ChangeListener<Locale>

    override val page: TrayMenuPage = TrayMenuPage.ROOT

    override fun toString(): String = "ROOT"

    override fun build(): Node =
        VBox(6.0).apply {
            // Asks the parent layout to give this box all spare height, which the spacer region
            // below needs in order to push the settings button down.
            setVgrow(Priority.ALWAYS)
            alignment = Pos.TOP_LEFT
            val title = label {
                alignment = Pos.CENTER_LEFT
                styleClass.add("label-bold")
                setPaddingTop(8.0)
                setPaddingLeft(10.0)
                text = translate("menu.basic.title", resource)
            }

            val measurement = button {
                alignment = Pos.CENTER_LEFT
                // An unbounded max width lets the button stretch to the full width of the box, so
                // all menu rows line up; height is capped at 32.
                maxWidth = Double.MAX_VALUE
                maxHeight = 32.0
                styleClass.add("menu")
                text = translate("menu.home", resource)
                graphic = createMaterialIcon(MaterialDesignS.SPEEDOMETER, 16, Theming.colorText)
                action { goTo(TrayMenuPage.MEASUREMENT) }
            }

            val results = button {
                alignment = Pos.CENTER_LEFT
                maxWidth = Double.MAX_VALUE
                maxHeight = 32.0
                styleClass.add("menu")
                text = translate("root.results.title", resource)
                graphic = createMaterialIcon(MaterialDesignV.VIEW_LIST, 16, Theming.colorText)
                action { goTo(TrayMenuPage.RESULTS) }
            }

            // Empty spacer that takes all leftover height, pushing the separator and the settings
            // button to the bottom of the box.
            region {
                setVgrow(Priority.ALWAYS)
            }

            children.add(cardContentSeparator)

            val settings = button {
                alignment = Pos.CENTER_LEFT
                maxWidth = Double.MAX_VALUE
                maxHeight = 32.0
                styleClass.add("menu")
                text = translate("menu.basic.hyperlink.settings", resource)
                graphic = createMaterialIcon(MaterialDesignC.COG_OUTLINE, 16, Theming.colorText)
                // Unlike the two buttons above, settings is reported through trigger rather than
                // goTo, so the caller decides how it is opened.
                action { trigger(TrayMenuTrigger.SETTINGS) }
            }

            // Ignores the old and new values and re-runs translate for each text, so every label
            // follows the current locale; the keys here must match those used above.
            listener = ChangeListener { _, _, _ ->
                title.text = translate("menu.basic.title", resource)
                measurement.text = translate("menu.home", resource)
                results.text = translate("root.results.title", resource)
                settings.text = translate("menu.basic.hyperlink.settings", resource)
            }
            resource.localeProperty().addListener(listener)
        }

    override fun dispose() {
        resource.localeProperty().removeListener(listener)
    }
}
