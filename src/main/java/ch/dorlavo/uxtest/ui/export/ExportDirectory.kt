/*
 * Builds one export wizard page on which the user picks a target directory, sitting between the
 * info and result pages. The view tree is built once, on the first read of root, and kept. Right
 * after it is built, the controller's init runs, and from then on the controller writes the
 * translated texts and the chosen path into the views. The page's ready and next-trigger flags
 * come from the controller. The ExportModel passed in through setInput goes out again through
 * getOutput, carrying the chosen export path.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.textfield
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class ExportDirectory : WizardPage {

    /**
     * Lazy, so the controller is only created on first use. It writes to the lateinit views below,
     * so its init and updateLanguage may only run once root has been built.
     */
    private val controller by lazy { ExportDirectoryController(this) }

    /**
     * Assigned while root builds the tree. Reading them before the first root access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var directory: TextField
    internal lateinit var choose: Button

    override val previous: WizardPages get() = ExportWizardPages.INFO
    override val next: WizardPages get() = ExportWizardPages.RESULT

    override val ready: BooleanProperty get() = controller.ready
    override val triggerNext: BooleanProperty get() = controller.trigger
    /**
     * A fresh property holding true is created on every read, so going back is always allowed.
     */
    override val allowToGoBack: BooleanProperty get() = SimpleBooleanProperty(true)

    /**
     * Stays null until the first root read, then holds the built tree so later reads return the
     * same instance.
     */
    private var shadowRoot: Pane? = null
    override val root: Pane
        get() = shadowRoot ?: BorderPane().apply {
            // The container goes on top, and the two labels are kept so the controller can set
            // their translated text.
            val (container, pageTitle, pageSubtitle) = buildPageTitle()
            top = container
            title = pageTitle
            subtitle = pageSubtitle

            center = VBox(10.0).apply {
                styleClass.add("pageContent")
                setPaddingAll(10.0)
                alignment = Pos.CENTER

                children.add(HBox(10.0).apply {
                    setVgrow(Priority.ALWAYS)
                    alignment = Pos.CENTER

                    // Read-only, so the path can only change through the chooser button.
                    directory = textfield {
                        isEditable = false
                        maxWidth = Double.MAX_VALUE

                        setHgrow(Priority.ALWAYS)
                    }

                    choose = button {
                        action {
                            controller.selectDirectory()
                        }
                    }
                })
            }
        }.also {
            // The tree is cached first. Init runs last because it needs the title, subtitle,
            // directory and choose fields assigned above.
            shadowRoot = it
            controller.init()
        }

    override fun updateText() {
        // Reading root builds the views and runs the controller's init if that has not happened
        // yet.
        root // just to make sure that it's initialized
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // Null or any input that is not an ExportModel falls back to a fresh ExportModel. The
        // directory already chosen on this page stays, as the path field still shows it.
        controller.model = (input as? ExportModel ?: ExportModel()).copy(exportPath = controller.path.value)
    }

    /**
     * The controller's path listener keeps this model's export path in step with the chosen
     * directory.
     */
    override fun getOutput(): ExportModel = controller.model

    /**
     * Unsubscribes the controller from locale changes.
     */
    override fun dispose() {
        controller.dispose()
    }
}
