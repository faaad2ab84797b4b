/*
 * Shows the final page of the update wizard: a result label plus an installer button, a directory
 * button and a website link, all hidden at first, whose clicks go to a lazily made controller. The
 * page tree is built once, on the first read of root, which also fills the label and button fields
 * and then runs controller.init(). updateText, setInput, getOutput and dispose all hand off to
 * that same controller.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hyperlink
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPageDI
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class UpdateWizardDone(internal val state: UpdateWizardPages = UpdateWizardPages.DONE) : WizardPage, WizardPageDI {
    /**
     * Made on first use, and the di initializer below reads it, so the controller already exists
     * once construction ends.
     */
    private val controller by lazy { UpdateWizardDoneController(this) }

    // New values go to the controller's holder only; the field keeps the value read at construction
    override var di: InjectionFacade? = controller.diHolder.get()
        get() = field
        set(value) {
            controller.diHolder.set(value)
        }

    override val previous: WizardPages
        get() = UpdateWizardPages.PROGRESS
    override val next: WizardPages
        get() = DefaultWizardPages.DONE
    /**
     * Each read makes a new property holding false, so a value set or a listener added through one
     * read is not seen by the next.
     */
    override val ready: BooleanProperty
        get() = SimpleBooleanProperty(false)
    override val triggerNext: BooleanProperty
        get() = SimpleBooleanProperty(false)
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(false)
    override val root: Pane
        get() {
            // Returns the cached tree, so the build and controller.init() below run only on the
            // first read.
            shadowRoot?.also { return it }
            shadowRoot = BorderPane().apply {
                val (top, title, subtitle) = buildPageTitle()
                this@UpdateWizardDone.title = title
                this@UpdateWizardDone.subtitle = subtitle
                this.top = top

                center = VBox(10.0).apply {
                    styleClass += "pageContent"
                    paddingAll = 10.0
                    alignment = Pos.CENTER
                    prefHeight = 422.0

                    // Together with the last region, this takes the spare height so the label and
                    // buttons sit in the vertical middle.
                    region {
                        vgrow = Priority.ALWAYS
                    }

                    result = label {
                        maxHeight = Double.MAX_VALUE
                        isWrapText = true
                    }

                    closeAndTriggerInstaller = button {
                        action { controller.closeAndTriggerInstaller() }
                        // Binding managed to visible makes a hidden control give up its layout
                        // space, so only shown controls take room.
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }

                    closeAndOpenDirectory = button {
                        action { controller.closeAndOpenDirectory() }
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }

                    hyperLink = hyperlink {
                        action { controller.openWebsite() }
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }

                    region {
                        vgrow = Priority.ALWAYS
                    }
                }
            }
            // Runs once every label and button above is assigned.
            controller.init()
            return shadowRoot!!
        }
    /**
     * Set only while root builds; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: Label
    lateinit var subtitle: Label
    lateinit var result: Label
    lateinit var closeAndTriggerInstaller: Button
    lateinit var closeAndOpenDirectory: Button
    lateinit var hyperLink: Hyperlink

    private var shadowRoot: Pane? = null

    override fun updateText() {
        // Read for its side effect: it builds the page so the labels exist before their text is
        // set.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // Throws if input is null or not an UpdateModel.
        controller.model = input as UpdateModel
    }

    override fun getOutput(): UpdateModel? = controller.model

    override fun dispose() {
        controller.dispose()
    }
}
