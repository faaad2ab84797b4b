/*
 * Builds a wizard page that reports the outcome of an export using three stacked panels: a waiting
 * panel, a success panel and a failure panel. The page tree is built once, on the first read of
 * root, and then cached. Building it fills the internal label and box fields and then calls
 * controller.init(). updateText forces that build, refreshes the texts and starts the export. The
 * ready and trigger properties and the export model all come from the controller.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.ui.wrapping
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.control.Label
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Unless the caller passes other pages, previous defaults to the directory page and next defaults
 * to NONE.
 */
class ExportResult(
    private val previousPage: WizardPages = ExportWizardPages.DIRECTORY,
    private val nextPage: WizardPages = DefaultWizardPages.NONE
) : WizardPage {

    /**
     * The controller is created on first use and is handed this page, which gives it access to the
     * internal fields below.
     */
    private val controller: ExportResultController by lazy { ExportResultController(this) }

    /**
     * Stays null until root is first read, and afterwards holds the built tree for every later
     * read.
     */
    private var shadowRoot: Pane? = null
    /**
     * These lateinit fields are assigned only while root is being built, so reading any of them
     * before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var waitingBox: VBox
    internal lateinit var waitingMessage: Label
    internal lateinit var resultBox: VBox
    internal lateinit var result: Label
    internal lateinit var resultFailedBox: VBox
    internal lateinit var resultFailed: Label

    override val previous: WizardPages
        get() = previousPage

    override val next: WizardPages
        get() = nextPage

    override val ready: BooleanProperty get() {
        return controller.ready
    }

    override val triggerNext: BooleanProperty get() {
        return controller.trigger
    }

    /**
     * Every read returns a new property fixed to false, so this page never allows going back.
     */
    override val allowToGoBack: BooleanProperty get() {
        return SimpleBooleanProperty(false)
    }

    override val root: Pane get() {
        if (shadowRoot != null) {
            return shadowRoot!!
        }

        val root = BorderPane().apply {
            val (box, title, subtitle) = buildPageTitle()
            top = box
            // The qualification is needed because the destructured local vals shadow the page's
            // title and subtitle fields.
            this@ExportResult.title = title
            this@ExportResult.subtitle = subtitle
            // The StackPane layers the three boxes on top of each other, and all of them start
            // hidden.
            center = StackPane().apply {
                styleClass += "pageContent"
                setPaddingAll(10.0)

                waitingBox = vbox(20.0) {
                    alignment = Pos.CENTER
                    children += DorlavoIcon(4).apply {
                        iconScaleX = 0.08
                        iconScaleY = 0.08
                    }

                    waitingMessage = label().apply {
                        alignment = Pos.CENTER
                        wrapping(FXSize(375, max = 375), textAlignment = TextAlignment.CENTER)
                    }
                    // Binding managed to visible means a hidden box takes up no layout space in
                    // the stack.
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                }

                resultBox = vbox(20.0) {
                    alignment = Pos.CENTER

                    // Growing spacers above and below the icon and the label centre them
                    // vertically.
                    region {
                        vgrow = Priority.ALWAYS
                    }

                    children += createMaterialIcon(MaterialDesignC.CHECK_CIRCLE, 32, Theming.getColorSpeed())
                    result = label {
                        alignment = Pos.CENTER
                        wrapping(FXSize(375, max = 375), textAlignment = TextAlignment.CENTER)
                    }

                    region {
                        vgrow = Priority.ALWAYS
                    }
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                }

                resultFailedBox = vbox(20.0) {
                    alignment = Pos.CENTER

                    region {
                        vgrow = Priority.ALWAYS
                    }

                    children += createMaterialIcon(MaterialDesignC.CLOSE_CIRCLE, 32, Theming.getColorSecurity())
                    resultFailed = label {
                        alignment = Pos.CENTER
                        wrapping(FXSize(375, max = 375), textAlignment = TextAlignment.CENTER)
                    }
                    region {
                        vgrow = Priority.ALWAYS
                    }
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                }
            }
        }

        // The cache is set before init, so if init reads root it gets this pane instead of
        // starting another build.
        shadowRoot = root
        controller.init()
        return root
    }

    override fun updateText() {
        // Reading root here makes sure the UI is built, so the label fields exist before the
        // controller writes text into them.
        root
        controller.updateLanguage()
        // Every call to updateText also calls triggerExport, and this page itself does nothing to
        // stop that from repeating.
        controller.triggerExport()
    }

    override fun setInput(input: Any?) {
        // When the input is null or is not an ExportModel, an empty ExportModel is used instead.
        controller.model = input as? ExportModel ?: ExportModel()
    }

    override fun getOutput(): Any {
        // Returns whatever model the controller holds at the time of the call.
        return controller.model
    }

    override fun dispose() {
        controller.dispose()
    }
}
