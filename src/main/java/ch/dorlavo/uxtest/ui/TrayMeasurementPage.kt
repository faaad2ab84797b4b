/*
 * Builds a tray menu page with a back button, a title and start buttons for performance and
 * bufferbloat measurements, all labelled through translated resource keys. The back button calls
 * the back callback, and each start button passes a TrayMenuTrigger value to the trigger callback,
 * both supplied through the constructor. While building, the page registers a locale listener that
 * re-translates every text, and dispose removes that listener. Because the listener is only
 * assigned in build, dispose must run after build.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingBottom
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultMenuSubHeaderCSSTextFill
import ch.dorlavo.library.desktop.core.ui.defaultMenuSubHeaderColor
import ch.dorlavo.uxtest.res.translate
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignR
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

/**
 * Hands TrayMenuPage.ROOT to the base class, while the page identifies itself as MEASUREMENT
 * through the page property.
 */
class TrayMeasurementPage(
    trayMenu: TrayMenu,
    back: () -> Unit,
    goTo: (TrayMenuPage) -> Unit,
    trigger: (TrayMenuTrigger) -> Unit
) : ATrayMenuPage(trayMenu, TrayMenuPage.ROOT, back, goTo, trigger), KoinComponent {

    /**
     * Injected through Koin and resolved on first access; it provides both the translations and
     * the observable locale.
     */
    private val resource: Resource by inject()

    override fun toString() = "MEASUREMENT"

    override val page = TrayMenuPage.MEASUREMENT

    /**
     * Assigned only inside build, so calling dispose before build throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: ChangeListener<Locale>

    override fun build(): Node {

        // The constructor argument of 6.0 sets the vertical spacing between the rows of the menu.
        return VBox(6.0).apply {
            vgrow = Priority.ALWAYS
            alignment = Pos.TOP_LEFT

            // Header bar
            val backButton = button {
                alignment = Pos.CENTER_LEFT
                // An unbounded max width lets the VBox stretch the button across the full menu
                // width, so the whole row is clickable.
                maxWidth = Double.MAX_VALUE
                maxHeight = 32.0
                styleClass.add("menu")
                paddingLeft = 10.0
                paddingBottom = 10.0
                graphic = createMaterialIcon(MaterialDesignA.ARROW_LEFT, 16, Theming.colorText)
                text = translate("dialog.button.back", resource)
                action {
                    back()
                }
            }
            val title = label {
                alignment = Pos.CENTER_LEFT
                styleClass.add("label-bold")
                paddingLeft = 10.0
                text = translate("menu.home", resource)
            }

            // Performance tests headline
            val performance = label {
                alignment = Pos.CENTER_LEFT
                // Inline CSS colours the sub-header text, and the icon colour below uses the
                // matching constant so both stay consistent.
                style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
                paddingLeft = 10.0
                graphic = createMaterialIcon(MaterialDesignS.SPEEDOMETER, 16, defaultMenuSubHeaderColor)
                text = translate("menu.results.performance", resource)
            }

            // Performance test single start
            val performanceSingle = button {
                alignment = Pos.CENTER_LEFT
                maxWidth = Double.MAX_VALUE
                maxHeight = 32.0
                styleClass.add("menu")
                // A left padding of 30 instead of 10 indents the start entries under their section
                // heading.
                paddingLeft = 30.0
                text = translate("default.button.start.simple", resource)
                action {
                    trigger(TrayMenuTrigger.START_PERFORMANCE_SINGLE)
                }
            }

            // Performance test multi start
            val performanceMulti = button {
                alignment = Pos.CENTER_LEFT
                maxWidth = Double.MAX_VALUE
                maxHeight = 32.0
                styleClass.add("menu")
                paddingLeft = 30.0
                text = translate("default.button.start.multi", resource)
                action {
                    trigger(TrayMenuTrigger.START_PERFORMANCE_MULTI)
                }
            }

            // Separates the performance section from the bufferbloat section that follows.
            children += cardContentSeparator

            // BufferBloat headline
val bufferbloat = label {
    alignment = Pos.CENTER_LEFT
    style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
    paddingLeft = 10.0
    graphic = createMaterialIcon(MaterialDesignR.ROUTER_NETWORK, 16, defaultMenuSubHeaderColor)
    text = translate("menu.results.bufferBloat", resource)
}

// BufferBloat test single start
val bufferbloatSingle = button {
    alignment = Pos.CENTER_LEFT
    maxWidth = Double.MAX_VALUE
    maxHeight = 32.0
    styleClass.add("menu")
    paddingLeft = 30.0
    // Reuses the same key as the single performance start, so both entries show identical text.
    text = translate("default.button.start.simple", resource)
    action {
        trigger(TrayMenuTrigger.START_BUFFERBLOAT_SINGLE)
    }
}

// Add listener for locale changes
listener = ChangeListener { _, _, _ ->
    backButton.text = translate("dialog.button.back", resource)
    title.text = translate("menu.home", resource)
    performance.text = translate("menu.results.performance", resource)
    performanceSingle.text = translate("default.button.start.simple", resource)
    performanceMulti.text = translate("default.button.start.multi", resource)
    bufferbloat.text = translate("menu.results.bufferBloat", resource)
    bufferbloatSingle.text = translate("default.button.start.simple", resource)
}
// The listener stays attached to the resource's locale property until dispose removes it.
resource.localeProperty().addListener(listener)
}
}

override fun dispose() {
    // Detaching the listener stops the resource from updating, and keeping references to, this
    // page's nodes after the page is discarded.
    resource.localeProperty().removeListener(listener)
}
}
