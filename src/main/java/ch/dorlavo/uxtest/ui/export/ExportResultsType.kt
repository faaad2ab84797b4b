/*
 * Wizard page where the user picks export formats (CSV, JSON, flat JSON) with three checkboxes.
 * The page builds its root on first access and caches it. Building the root creates the controls
 * and then calls controller.init, which fills in all texts. Each checkbox action goes to
 * controller.onSelect, which updates the ready flag and the model. setInput hands a model to the
 * controller, and getOutput returns the controller's current model.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.checkbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class ExportResultsType(
    private val previousPage: WizardPages = ExportResultsWizardPages.DIRECTORY,
    private val nextPage: WizardPages = ExportResultsWizardPages.RESULT,
) : WizardPage {
    /**
     * Lazy, so the controller is first created when a property or the root needs it. The
     * controller keeps a reference back to this page to read the checkboxes and labels.
     */
    private val controller by lazy { ExportResultsTypeController(this) }

    override val previous: WizardPages
        get() = previousPage
    override val next: WizardPages
        get() = nextPage
    override val ready: BooleanProperty
        get() = controller.ready
    override val triggerNext: BooleanProperty
        get() = controller.trigger
    /**
     * Each read returns a new property that is always true, so this page never blocks going back.
     */
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(true)

    /**
     * Cached root. It stays null until the root getter runs for the first time.
     */
    private var shadowRoot: Pane? = null
    override val root: Pane
        get() {
            // Later reads return the cached pane, so controller.init and its listener registration
            // run only once.
            if (shadowRoot != null) return shadowRoot!!

            shadowRoot = BorderPane().apply {

                // Build top title stuff
                val (container, titleLabel, subtitleLabel) = buildPageTitle()
                top = container
                title = titleLabel
                subtitle = subtitleLabel
                // Binding managed to visible means the hidden title also takes no layout space.
                // The subtitle stays shown.
                title.managedProperty().bind(title.visibleProperty())
                title.isVisible = false

                // Build type selection
                center = VBox(10.0).apply {
                    styleClass.add("pageContent")
                    setPaddingAll(10.0)

                    // Two growing spacers, one above and one below, split the spare height. This
                    // centres the message and checkboxes vertically.
                    region { setVgrow(Priority.ALWAYS) }
                    message = label()
                    csv = checkbox { action { controller.onSelect() } }
                    json = checkbox { action { controller.onSelect() } }
                    flatJson = checkbox { action { controller.onSelect() } }
                    region { setVgrow(Priority.ALWAYS) }
                }
            }

            // Runs only after all lateinit controls are assigned, because updateLanguage reads
            // every one of them.
            controller.init()
            return shadowRoot!!
        }

    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var message: Label
    internal lateinit var csv: CheckBox
    internal lateinit var json: CheckBox
    internal lateinit var flatJson: CheckBox


    override fun updateText() {
        // Read only for its side effect: it makes sure the controls exist before updateLanguage
        // touches the lateinit fields.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // Any other input, including null, is ignored and the current model is kept.
        when (input) {
            is ExportResultsModel -> {
                controller.model = input
            }
        }
    }

    override fun getOutput(): ExportResultsModel {
        return controller.model
    }

    override fun dispose() {
        controller.dispose()
    }
}
