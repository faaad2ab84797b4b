/*
 * Shows the progress page of the update wizard, with a title header, a progress label, a bar and a
 * row of transfer figures. The layout is built lazily on first access to root and cached. All page
 * state, navigation and language handling live in one UpdateWizardProgressController, which this
 * page creates and then drives through init, updateLanguage and dispose.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.fx.setPaddingRight
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPageDI
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.uxtest.ui.CustomProgressBar
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class UpdateWizardProgress : WizardPage, WizardPageDI {

    override val previous: WizardPages
        get() = UpdateWizardPages.TARGET
    /**
     * Reads the controller's current choice each time it is asked, so the target page can change
     * while the page is shown.
     */
    override val next: WizardPages
        get() = controller.next.get()
    override val ready: BooleanProperty
        get() = readyController.ready
    override val triggerNext: BooleanProperty
        get() = triggerNextController.trigger
    /**
     * Going back is never allowed; each read returns a new property that holds false.
     */
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(false)


    lateinit var title: Label
    lateinit var subtitle: Label
    lateinit var progressTitle: Label
    /**
     * These lateinit fields are set only by the first read of root, so code that touches them must
     * run after that.
     */
    lateinit var progressBar: CustomProgressBar

    lateinit var progressTransferred: Label
    lateinit var progressBytes: Label
    lateinit var progressSep: Label
    lateinit var progressTotal: Label

    override var di: InjectionFacade?
        get() = controller.diHolder.get()
        set(value) {
            controller.diHolder.set(value)
            controller.init()
        }

    private val controller by lazy { UpdateWizardProgressController(this) }

    /**
     * These initializers read the lazy controller, so it is created when the page is constructed
     * rather than on first use.
     */
    private val readyController: UpdateWizardProgressController = controller
    private val triggerNextController: UpdateWizardProgressController = controller

    private var shadowRoot: Pane? = null

    override val root get() = shadowRoot ?: run {
        shadowRoot = BorderPane().apply {
            val (headerBox, headerTitle, headerSubtitle) = buildPageTitle()
            top = headerBox
            title = headerTitle
            subtitle = headerSubtitle

            VBox(10.0).apply {
                styleClass += "pageContent"
                setPaddingAll(10.0)
                alignment = Pos.CENTER_LEFT
                prefHeight = 422.0

                // Growing spacers above and below the content keep it vertically centred in the
                // page.
                region { setVgrow(this, Priority.ALWAYS) }
                progressTitle = label()
                children += CustomProgressBar().apply {
                    progressBar = this
                    setCornerRadius(6.0)
                    setBarHeight(12.0)
                    setProgressColor(Theming.colorHeaderBar)
                    setProgress(.33)
                }
                hbox {
                    progressTransferred = label { setPaddingRight(5) }
                    progressBytes = label()
                    progressSep = label("")
                    progressTotal = label()

                    setPaddingBottom(5)
                }
                region { setVgrow(this, Priority.ALWAYS) }

            }.also { center = it }
        }
        controller.init()
        shadowRoot!!
    }

    override fun updateText() {
        // Reading root first makes sure the labels exist before the controller writes translated
        // text into them.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // The cast throws for null or for any object that is not an UpdateModel.
        controller.model = input as UpdateModel
    }

    override fun getOutput(): UpdateModel = controller.model

    override fun dispose() {
        controller.dispose()
    }
}
