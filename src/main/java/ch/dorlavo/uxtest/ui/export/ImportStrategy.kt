/*
 * Provides the wizard page where the user picks an import strategy. It lays out a title area, a
 * wrapped message, four radio options in one toggle group, a spacer and a dry-run checkbox, then
 * hands them to ImportStrategyController. The root is built on first access and cached, and
 * controller.init() runs only after every widget field is assigned. Readiness, the auto-advance
 * trigger and the ImportModel all pass through the controller. Navigation goes back to METADATA
 * and forward to RESULT.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.checkbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.radiobutton
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class ImportStrategy : WizardPage {

    /**
     * Created on first use, so reading ready, triggerNext or the model may create the controller
     * before any UI exists.
     */
    private val controller by lazy {
        ImportStrategyController(this)
    }

    /**
     * A new property holding true is returned on each read.
     */
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(true)

    override val previous: WizardPages
        get() = ImportWizardPages.METADATA

    override val next: WizardPages
        get() = ImportWizardPages.RESULT

    override val ready: BooleanProperty
        get() = controller.ready

    override val triggerNext: BooleanProperty
        get() = controller.trigger

    /**
     * These lateinit fields are assigned only while root is built, so reading one before root
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label

    internal lateinit var subtitle: Label

    internal lateinit var msg: Label

    internal lateinit var radioOverwrite: RadioButton

    internal lateinit var radioKeep: RadioButton

    internal lateinit var radioReplace: RadioButton

    internal lateinit var radioMerge: RadioButton

    internal lateinit var checkDryRun: CheckBox

    internal lateinit var toggleGroup: ToggleGroup

    /**
     * Cache behind root; stays null until the first read of root.
     */
    private var shadowRoot: Pane? = null

    override val root: Pane
        get() = if (shadowRoot == null) {
            shadowRoot = BorderPane().apply {
                val (c, t, s) = buildPageTitle()
                top = c
                title = t
                subtitle = s

                center = VBox(10.0).apply {
                    styleClass.add("pageContent")
                    paddingAll = 10.0

                    msg = label {
                        isWrapText = true
                    }

                    // the radio buttons are added to the content box
                    toggleGroup = togglegroup {
                        radioKeep = radiobutton {
                            isWrapText = true
                            // Binding managed to visible lets an option be hidden without leaving
                            // an empty gap; the other options and the checkbox do the same.
                            managedProperty().bind(visibleProperty())
                        }
                        radioReplace = radiobutton {
                            isWrapText = true
                            managedProperty().bind(visibleProperty())
                        }
                        radioOverwrite = radiobutton {
                            isWrapText = true
                            managedProperty().bind(visibleProperty())
                        }
                        radioMerge = radiobutton {
                            isWrapText = true
                            managedProperty().bind(visibleProperty())
                        }
                    }

                    // The growing spacer pushes the dry-run checkbox to the bottom of the page.
                    region {
                        vgrow = Priority.ALWAYS
                    }

                    checkDryRun = checkbox {
                        isWrapText = true
                        managedProperty().bind(visibleProperty())
                    }
                }
            }

            // Runs after all widget fields above are set.
            shadowRoot?.apply {
                controller.init()
            }
            shadowRoot!!
        } else {
            shadowRoot!!
        }

    override fun updateText() {
        // Reading root forces the widgets to be built before their texts are set.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // Null or any non-ImportModel input falls back to a new ImportModel.
        controller.model = input as? ImportModel ?: ImportModel()
    }

    override fun getOutput(): ImportModel =
        controller.model

    /**
     * Because controller is lazy, this creates the controller if it was never used.
     */
    override fun dispose() {
        controller.dispose()
    }

}
