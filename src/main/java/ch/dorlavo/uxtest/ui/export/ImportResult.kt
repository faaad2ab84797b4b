/*
 * Wizard page that shows how an import turned out, using three stacked views: waiting (icon,
 * progress bar, message), success and failure, all hidden at first. The layout is built once, on
 * the first read of root, and cached. After building, the page calls init on an
 * ImportResultController created with the page itself. Wizard callbacks and properties are passed
 * on to that controller. updateText always builds the layout first, then updates the language,
 * then starts the import, in that order.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.progressbar
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.ui.wizard.WizardOverride
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

internal class ImportResult : WizardPage, WizardOverride {

    /**
     * Assigned only while root is built, so reading any of these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var subtitle: Label

    internal lateinit var waitingBox: VBox
    internal lateinit var waitingMessage: Label
    internal lateinit var waitingProgress: ProgressBar

    internal lateinit var resultBox: VBox
    internal lateinit var result: Label

    internal lateinit var resultFailedBox: VBox
    internal lateinit var resultFailed: Label

    /**
     * Although this is lazy, the onClose and closeTitle initializers below read it during
     * construction, so the controller exists as soon as the page does.
     */
    private val controller: ImportResultController by lazy { ImportResultController(this) }

    /**
     * Cache for the built layout, so later reads of root return the same pane.
     */
    private var shadowRoot: Pane? = null

    override val onClose: suspend () -> Boolean = controller::onClose

    override val root: Pane get() {
        shadowRoot?.let { return it }
        val retVal = BorderPane().apply {
            val (container, pageTitle, pageSubtitle) = buildPageTitle()
            top = container
            title = pageTitle
            subtitle = pageSubtitle

            center = VBox(10.0).apply {
                styleClass += "pageContent"

                setPaddingAll(10.0)

                // This spacer and the one at the bottom both grow with ALWAYS priority and split
                // the spare height, which keeps the visible box vertically centered.
                region { setVgrow(Priority.ALWAYS) }

                waitingBox = vbox(20.0) {
                    alignment = Pos.CENTER
                    // Declared outside apply so that the progress bar bindings below can refer to
                    // the icon's height.
                    lateinit var icon: DorlavoIcon
                    children += DorlavoIcon(4).apply {
                        icon = this
                        iconScaleX = 0.08
                        iconScaleY = 0.08
                    }
                    waitingProgress = progressbar {
                        styleClass += "operationProgress"
                        // width follows the size of the icon above
                        minWidthProperty().bind(maxWidthProperty())
                        // Binding min to max fixes the width exactly; an icon 40 px tall gives a
                        // bar 60 px wide.
                        maxWidthProperty().bind(icon.heightProperty().multiply(1.5))
                        progress = 0.0
                    }
                    waitingMessage = label().apply {
                        alignment = Pos.CENTER
                        wrapping(textAlignment = TextAlignment.CENTER, width = FXSize(375, max = 375))
                    }
                    // Binding managed to visible means a hidden box takes no layout space, so only
                    // the box that is shown affects the centering.
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                }

                resultBox = vbox(20.0) {
                    alignment = Pos.CENTER

                    region { setVgrow(Priority.ALWAYS) }

                    children += createMaterialIcon(MaterialDesignC.CHECK_CIRCLE, 32, Theming.colorSpeed)
                    result = label {
                        alignment = Pos.CENTER
                        wrapping(textAlignment = TextAlignment.CENTER, width = FXSize(375, max = 375))
                    }

                    region { setVgrow(Priority.ALWAYS) }

                    managedProperty().bind(visibleProperty())
                    isVisible = false

                }

                resultFailedBox = vbox(20.0) {
                    alignment = Pos.CENTER

                    region { setVgrow(Priority.ALWAYS) }

                    children += createMaterialIcon(MaterialDesignC.CLOSE_CIRCLE, 32, Theming.colorSecurity)
                    resultFailed = label {
                        alignment = Pos.CENTER
                        wrapping(textAlignment = TextAlignment.CENTER, width = FXSize(375, max = 375))
                    }

                    region { setVgrow(Priority.ALWAYS) }

                    managedProperty().bind(visibleProperty())
                    isVisible = false

                }

                region { setVgrow(Priority.ALWAYS) }
            }
        }
        // The cache is set before init runs, so a read of root during init returns this pane
        // instead of building a second one.
        shadowRoot = retVal
        controller.init()
        return retVal
    }

    /**
     * Going back leads to the strategy page, and NONE as next marks this as the last page.
     */
    override val previous: WizardPages get() = ImportWizardPages.STRATEGY

    override val previousTitle: Nothing? = null
    override val onPrevious: Nothing? = null

    override val next: WizardPages get() = DefaultWizardPages.NONE
    override val nextTitle: Nothing? = null

    override val onNext: Nothing? = null

    override val ready: BooleanProperty get() = controller.ready

    override val triggerNext: BooleanProperty get() = controller.trigger

    /**
     * A new property is returned on every read, so the value is always false and any change made
     * to it is lost.
     */
    override val allowToGoBack: BooleanProperty get() = SimpleBooleanProperty(false)

    override val closeTitle: SimpleStringProperty = controller.closeText

    override fun updateText() {
        // Reading root forces the layout to be built, so the labels and boxes exist before the
        // controller uses them.
        root
        controller.updateLanguage()
        controller.triggerImport()
    }

    /**
     * Nothing is passed on to another page, since there is no next page.
     */
    override fun getOutput(): Any? = null

    override fun setInput(input: Any?) {
        // Any input that is not an ImportModel, including null, is replaced by a new default
        // ImportModel.
        controller.model = input as? ImportModel ?: ImportModel()
    }

    override fun dispose() {
        // Clean-up is handed to the controller; the cached layout is not cleared here.
        controller.dispose()
    }
}
