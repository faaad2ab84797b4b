/*
 * Provides the export wizard page where the user picks a target directory, while
 * ExportResultsDirectoryController holds the state and logic. The first access to root builds the
 * widgets and then calls controller.init(), which needs the lateinit widget fields to be set
 * already. The chosen path flows from the chooser button through the controller into the model,
 * which getOutput returns and which drives the page's ready state.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.textfield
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
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class ExportResultsDirectory(
    private val previousPage: WizardPages = ExportResultsWizardPages.INFO,
    private val nextPage: WizardPages = ExportResultsWizardPages.TYPE,
) : WizardPage {

    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var directory: TextField
    internal lateinit var choose: Button


    /**
     * Lazy, so the controller is created on first use; it keeps a reference back to this page to
     * reach its widgets.
     */
    private val controller by lazy {
        ExportResultsDirectoryController(this)
    }

    override val previous: WizardPages get() = previousPage
    override val next: WizardPages get() = nextPage

    override val ready: BooleanProperty get() = controller.ready
    override val triggerNext: BooleanProperty get() = controller.trigger
    /**
     * A new property is built on every access, so going back is always allowed.
     */
    override val allowToGoBack: BooleanProperty get() = SimpleBooleanProperty(true)

    override fun setInput(input: Any?) {
        if (input is ExportResultsModel) {
            controller.model = input
        }
    }

    private var shadowRoot: Pane? = null
    /**
     * Built once and cached in shadowRoot, so later accesses return the same pane.
     */
    override val root: Pane get() = shadowRoot ?: run {

        val root = BorderPane()

        val (ttl, t, st) = buildPageTitle()
        root.top = ttl
        title = t
        subtitle = st

        // Binding managed to visible makes the hidden title take no layout space.
        title.managedProperty().bind(title.visibleProperty())
        title.isVisible = false

        val content = VBox(10.0).apply {
            styleClass += "pageContent"
            setPaddingAll(10.0)

            // This spacer and the one below grow equally, which centers the directory row
            // vertically.
            region { setVgrow(this, Priority.ALWAYS) }


            hbox(10.0) {
                setVgrow(this, Priority.ALWAYS)
                alignment = Pos.CENTER

                directory = textfield {
                    // Read-only, so the path can only come from the chooser dialog.
                    isEditable = false
                    maxWidth = Double.MAX_VALUE
                    setHgrow(this, Priority.ALWAYS)
                }
                choose = button {
                    action {
                        controller.selectDirectory()
                    }
                }
            }

            region { setVgrow(this, Priority.ALWAYS) }

        }
        root.center = content

        shadowRoot = root

        // Runs after every widget field is assigned, because init writes to directory and
        // translates all the labels.
        controller.init()

        shadowRoot!!
    }

    override fun updateText() {
        // Reading root builds the widgets before updateLanguage touches the lateinit fields.
        root // ensure initialized
        controller.updateLanguage()
    }

    override fun getOutput() = controller.model

    override fun dispose() {
        controller.dispose()
    }

}
