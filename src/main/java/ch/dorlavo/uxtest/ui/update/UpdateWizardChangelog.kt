/*
 * First page of the update wizard, which shows a changelog in a WebView. It has no previous page,
 * leads to UpdateWizardPages.TARGET and is always ready. The page root is built once, on first
 * read, and that build also assigns the lateinit title, subtitle and webView fields before it
 * starts the controller. updateText therefore reads root first, so that the controller's language
 * update finds those nodes.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.web.WebView

class UpdateWizardChangelog : WizardPage {

    // @formatter:off
    override val previous: WizardPages get() = DefaultWizardPages.NONE
    override val next: WizardPages get() = UpdateWizardPages.TARGET
    /**
     * Each read returns a new property instance, so a listener added on one read never sees a
     * later read; the values are effectively fixed.
     */
    override val ready: BooleanProperty get() = SimpleBooleanProperty(true)
    override val triggerNext: BooleanProperty get() = SimpleBooleanProperty(false)
    override val allowToGoBack: BooleanProperty get() = SimpleBooleanProperty(false)
    /**
     * Reading the output creates the controller through lazy even if root has never been built.
     */
    override fun getOutput(): UpdateModel = controller.model
    // @formatter:on

    private val controller by lazy { UpdateWizardChangelogController(this) }

    /**
     * This field and the next two are assigned only inside the root getter; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var title: Label
    lateinit var subtitle: Label
    lateinit var webView: WebView

    private var shadowRoot: Pane? = null
    override val root: Pane
        get() {
            // The tree is built on the first read only; later reads return the cached pane.
            if (shadowRoot == null) {
                BorderPane().apply {
                    val (titleContainer, titleNode, subtitleNode) = buildPageTitle()
                    top = titleContainer
                    title = titleNode
                    subtitle = subtitleNode

                    center = VBox(10.0).apply {
                        styleClass += "pageContent"
                        paddingAll = 10.0
                        alignment = Pos.CENTER

                        webView = WebView().apply {
                            vgrow = Priority.ALWAYS
                            // The cap of 400 limits how far vgrow = ALWAYS can stretch the view.
                            maxHeight = 400.0
                        }
                        children += webView
                    }
                }.also {
                    shadowRoot = it
                    // init runs after shadowRoot and the fields are set, so a read of root from
                    // inside init returns the cached pane instead of building a second one.
                    controller.init()
                }
            }
            return shadowRoot!!
        }

    override fun setInput(input: Any?) {
        // Nothing
    }

    override fun updateText() {
        // Important to load first
        root
        // Controller
        controller.updateLanguage()
    }

    override fun dispose() {
        // Only the controller is released; the cached root pane is kept.
        controller.dispose()
    }
}
