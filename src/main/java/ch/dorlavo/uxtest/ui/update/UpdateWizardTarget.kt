/*
 * Builds and hosts the update wizard page where the user picks a target directory and answers an
 * app-image yes/no toggle, while an UpdateWizardTargetController holds the model and the logic.
 * The layout is built on the first read of root and then cached, after which the controller is
 * initialised, and again whenever di is set. The lateinit controls at the end exist only once root
 * has been built. Three boxes share the content area: a waiting box with a spinner, a directory
 * selection box and an app-image toggle box.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.textfield
import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.paddingHorizontal
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPageDI
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.ui.CustomProgressIndicator

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class UpdateWizardTarget : WizardPage, WizardPageDI {
    override val previous: WizardPages
        get() = UpdateWizardPages.CHANGELOG
    override val next: WizardPages
        get() = UpdateWizardPages.PROGRESS
    /**
     * Created on first use, which may come from a read of ready, di or root, and it receives this
     * page.
     */
    private val controller: UpdateWizardTargetController by lazy { UpdateWizardTargetController(this) }
    override val ready: BooleanProperty by controller::ready
    /**
     * Each read returns a new property, false here and true for allowToGoBack below, so a value
     * set on one returned instance is not seen by the next read.
     */
    override val triggerNext: BooleanProperty
        get() = SimpleBooleanProperty(false)
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(true)
    override var di: InjectionFacade?
        get() = controller.diHolder.get()
        set(value) {
            // Stored before init is called, so the controller already holds the new facade when it
            // initialises.
            controller.diHolder.set(value)
            controller.init()
        }

    /**
     * The layout is built only while shadowRoot is null, and the pane is then cached and the
     * controller initialised in the also block.
     */
    override val root: Pane
        get() = shadowRoot ?: BorderPane().apply {
            // buildPageTitle yields the header container plus the title and subtitle labels, which
            // are kept in fields.
            val (c, t, s) = buildPageTitle()
            top = c
            title = t
            subtitle = s
            center = VBox(10.0).apply {
                styleClass.add("pageContent")
                paddingAll = 10.0
                alignment = Pos.CENTER_LEFT
                prefHeight = 422.0
                // Growing spacer regions above and below the three boxes keep them vertically
                // centred.
                region { vgrow = Priority.ALWAYS }

                vbox(10) {
                    // Kept in a field because the visibility binding further down refers to it.
                    waitingBox = this
                    alignment = Pos.CENTER
                    // Neuer Spinner
                    CustomProgressIndicator().apply {
                        this@vbox.children.add(this)
                        setProgress(0.0)
                        setProgressColor(Theming.getColorHeaderBar())

                        // Listener um indicator zu steuern
                        waitingBox.visibleProperty().subscribeCompat { visible ->
                            if (visible) {
                                // A visible waiting box runs the indicator in indeterminate mode
                                // (-1.0), and hiding it resets progress to 0.
                                setProgress(-1.0)
                            } else {
                                setProgress(0.0)
                            }
                        }
                    }
                    waitingInfoLabel = label { maxHeight = Double.MAX_VALUE; isWrapText = true }
                    // Binding managed to visible makes a hidden box give up its layout space, as
                    // do the two boxes below.
                    managedProperty().bind(visibleProperty())
                }
                vbox(10) {
                    selectionBox = this
                    paddingHorizontal = 20.0
                    infoLabel = label { maxHeight = Double.MAX_VALUE; isWrapText = true }
                    hbox(10) {
                        // The field is read-only for the user, and the choose button next to it
                        // calls controller.selectTarget.
                        directory = textfield { hgrow = Priority.ALWAYS; isEditable = false }
                        choose = button { styleClass.add("primary"); action { controller.selectTarget() } }
                    }
                    managedProperty().bind(visibleProperty())
                }
                hbox(10) {
                    appImageBox = this
                    paddingHorizontal = 20.0
                    alignment = Pos.CENTER_RIGHT
                    appImageLabel = label()
                    hbox {
                        alignment = Pos.CENTER_LEFT
                        appImageToggleGroup = togglegroup {
                            appImageToggleYes = togglebutton { styleClass.add("left") }
                            appImageToggleNo = togglebutton { styleClass.add("right") }
                        }
                        // No is preselected.
                        appImageToggleGroup.selectToggle(appImageToggleNo)
                        // Matches the toggle pair's width to the choose button so both
                        // right-aligned controls line up.
                        prefWidthProperty().bind(choose.widthProperty())
                    }
                    managedProperty().bind(visibleProperty())
                }
                // The waiting box shows exactly while the selection box is hidden, so its
                // visibility is bound and can only be switched through selectionBox.
                waitingBox.visibleProperty().bind(selectionBox.visibleProperty().not())
                // Both boxes start hidden, so the page first shows only the waiting spinner.
                selectionBox.isVisible = false
                appImageBox.isVisible = false
                region { vgrow = Priority.ALWAYS }
            }
        }.also {
            // Cached before init runs, so a read of root from inside init returns this pane
            // instead of building a second one.
            shadowRoot = it
            controller.init()
        }

    override fun updateText() {
        // Reading root forces the layout to be built, so the labels exist before updateLanguage
        // runs.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // The cast is unchecked: null or any input that is not an UpdateModel throws here.
        controller.model = input as UpdateModel
    }

    override fun getOutput(): UpdateModel =
        controller.model

    override fun dispose() {
        controller.dispose()
    }

    /**
     * Assigned while root is built, and reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: Label
    lateinit var subtitle: Label
    lateinit var waitingBox: VBox
    lateinit var waitingInfoLabel: Label
    lateinit var selectionBox: VBox
    lateinit var infoLabel: Label
    lateinit var appImageBox: HBox
    lateinit var appImageLabel: Label
    lateinit var appImageToggleGroup: ToggleGroup
    lateinit var appImageToggleYes: ToggleButton
    lateinit var appImageToggleNo: ToggleButton
    /**
     * Internal rather than private, so these two are reachable from elsewhere in the module.
     */
    internal lateinit var directory: TextField
    internal lateinit var choose: Button
    /**
     * Holds the built layout, and it stays null until root is first read.
     */
    private var shadowRoot: Pane? = null
}
