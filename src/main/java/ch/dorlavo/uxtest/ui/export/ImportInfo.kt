/*
 * Supplies the opening page of the import wizard, which has no previous page and leads to the file
 * page, showing a title, subtitle and four wrapping message labels. The root pane is built on
 * first access, which assigns the label fields and only then starts the controller. The controller
 * fills the texts, follows locale changes, and provides readiness, the next trigger and the model
 * returned as output.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

class ImportInfo : WizardPage {

    /**
     * Created on first use; its init and updateLanguage write the label fields, so those must run
     * only after root has assigned them.
     */
    private val controller by lazy { ImportInfoController(this) }

    internal lateinit var title:        Label
    internal lateinit var subtitle:     Label

    internal lateinit var msg1:         Label
    internal lateinit var msg2:         Label
    internal lateinit var msg3:         Label
    internal lateinit var msg4:         Label

    override val previous: WizardPages get() = DefaultWizardPages.NONE
    override val next: WizardPages get() = ImportWizardPages.FILE

    override val ready: BooleanProperty get() = controller.ready
    override val triggerNext: BooleanProperty get() = controller.trigger
    /**
     * A new property on each read, always false, so this page never allows going back.
     */
    override val allowToGoBack: BooleanProperty
        get() {
            return SimpleBooleanProperty(false)
        }

    // Built on first access, then reused
    private var shadowRoot: Pane? = null
    override val root: Pane
        get() {
            if (shadowRoot == null) {
                shadowRoot = BorderPane().apply {
                    val (c, t, s) = buildPageTitle()
                    top = c
                    title = t
                    subtitle = s
                    center = VBox(10.0).apply {
                        styleClass += "pageContent"
                        setPaddingAll(10.0)
                        msg1 = label { isWrapText = true }
                        msg2 = label { isWrapText = true }
                        msg3 = label { isWrapText = true }
                        msg4 = label { isWrapText = true }
                    }
                }
                // Called after the labels are assigned, because init immediately calls
                // updateLanguage, which writes their text.
                controller.init()
            }
            return shadowRoot !!
        }

    override fun updateText() {
        // Read only for its side effect, so the labels exist before the controller writes to them.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
    }

    /**
     * Returns the controller's model unchanged; setInput ignores its argument, so this page adds
     * no data of its own.
     */
    override fun getOutput(): ImportModel {
        return controller.model
    }

    override fun dispose() {
        controller.dispose()
    }
}
