/*
 * Wizard page that builds its layout on the first read of root, caches it in shadowRoot, and hands
 * readiness, auto-advance, text, filtering and output to a lazily created controller. The labels
 * and button exist only after root has been built, so controller.init runs last in that getter and
 * updateText builds root before updating text. The page has no previous page, never allows going
 * back, and leads to the directory page.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignF

class ExportResultsInfo(val measurementType: MeasurementType) : WizardPage {

    /**
     * Created on first use, which may be during root building, updateText or dispose, and always
     * receives this page.
     */
    private val controller: ExportResultsInfoController by lazy { ExportResultsInfoController(this) }
    private var shadowRoot: Pane? = null
    /**
     * These lateinit views are assigned only inside the root getter, so reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var message: Label
    internal lateinit var filter: Button

    override val previous: WizardPages get() = DefaultWizardPages.NONE
    override val next: WizardPages get() = ExportResultsWizardPages.DIRECTORY
    override val ready: BooleanProperty get() = controller.ready
    override val triggerNext: BooleanProperty get() = controller.trigger
    /**
     * A new property holding false is returned on each read.
     */
    override val allowToGoBack: BooleanProperty get() = SimpleBooleanProperty(false)



    override val root: Pane
        get() {
            // Later reads return the cached pane, so the layout and controller.init run once.
            if (shadowRoot != null) return shadowRoot!!
            val pane = BorderPane()

            val (c, t, s) = buildPageTitle()
            pane.top = c
            this.title = t
            this.subtitle = s
            // Binding managed to visible lets the hidden title take no layout space.
            this.title.managedProperty().bind(this.title.visibleProperty())
            this.title.isVisible = false

            val box = VBox(10.0).apply {
                styleClass.add("pageContent")
                setPaddingAll(10.0)
                alignment = Pos.CENTER
                // This region and the one after the button both grow, which centres the content
                // vertically.
                region {
                    setVgrow(Priority.ALWAYS)
                }
                this@ExportResultsInfo.message = label {
                    isWrapText = true
                    alignment = Pos.CENTER
                    textAlignment = TextAlignment.CENTER
                    // The label width follows the box width minus 22, so a 400 wide box gives a
                    // 378 wide label that wraps its text.
                    maxWidthProperty().bind(this@apply.widthProperty().subtract(22))
                    minWidthProperty().bind(this@label.maxWidthProperty())
                }
                hbox {
                    alignment = Pos.CENTER
                    this@ExportResultsInfo.filter = button {
                        graphic = createMaterialIcon(MaterialDesignF.FILTER_VARIANT)
                        action {
                            controller.showFilter()
                        }
                    }
                }
                region {
                    setVgrow(Priority.ALWAYS)
                }
            }
            pane.center = box

            // The pane is cached before controller.init, so any read of root during init returns
            // this pane.
            this.shadowRoot = pane

            controller.init()

            return pane
        }

    override fun updateText() {
        // Reading root builds the page if needed, so the labels exist before updateLanguage.
        root
        controller.updateLanguage()
    }

    /**
     * Input is ignored.
     */
    override fun setInput(input: Any?) {
    }

    override fun getOutput(): ExportResultsModel {
        return controller.model
    }

    override fun dispose() {
        controller.dispose()
    }
}
