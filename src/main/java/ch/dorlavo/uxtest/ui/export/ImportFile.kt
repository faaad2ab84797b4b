/*
 * A wizard page for picking a file to import. It builds a JavaFX layout once, on first access, and
 * passes all behaviour to ImportFileController. Navigation values such as the next page, readiness
 * and the trigger flag are read from the controller's properties. The controller is created when
 * the page is constructed, because onNext binds to it. init runs only after every control has been
 * assigned.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.textfield
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.wizard.WizardOverride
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

class ImportFile : WizardPage,WizardOverride {

    /**
     * Created once and given this page. The bound reference in onNext forces creation during
     * construction.
     */
    private val controller by lazy {
        ImportFileController(this)
    }

    override val previous: WizardPages
        get() = ImportWizardPages.INFO

    override val previousTitle: Nothing?
        get() = null

    /**
     * Read on every access, so the next page follows the controller's current value rather than a
     * fixed one.
     */
    override val next: WizardPages
        get() = controller.next.value

    override val ready: BooleanProperty
        get() = controller.ready

    override val triggerNext: BooleanProperty
        get() = controller.trigger

    override val nextTitle: Nothing?
        get() = null

    /**
     * Each read returns a new property that starts at true, so a change made to one is not seen by
     * the next read.
     */
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(true)

    override val closeTitle: Nothing?
        get() = null

    /**
     * A bound method reference: evaluating it here reads the lazy controller at construction time.
     */
    override val onNext: suspend () -> Boolean = controller::onNext

    override val onPrevious: Nothing?
        get() = null

    override val onClose: Nothing?
        get() = null

    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var msg: Label

    internal lateinit var importFile: TextField

    internal lateinit var choose: Button
    internal lateinit var export: Button

    /**
     * Cache for root, which stays null until the first read of root.
     */
    private var shadowRoot: Pane? = null
    override val root: Pane
        get() {
            // The layout is built only once. Every later read returns the same pane.
            if (shadowRoot == null) {
                val pane = BorderPane()
                run {
                    val (c, t, s) = buildPageTitle()
                    pane.top = c
                    title = t
                    subtitle = s
                }

                val box = VBox(10.0)
                box.styleClass.add("pageContent")
                box.paddingAll = 10.0
                box.alignment = Pos.CENTER_LEFT
                // Growing regions above and below the content keep it centred vertically.
                box.region {
                    vgrow = Priority.ALWAYS
                }
                box.vbox(10.0) {
                    msg = label()
                    hbox(10.0) {
                        vgrow = Priority.ALWAYS
                        alignment = Pos.CENTER
                        importFile = textfield {
                            isEditable = false
                            maxWidth = Double.MAX_VALUE
                            hgrow = Priority.ALWAYS
                        }
                        choose = button {
                            action {
                                controller.selectFile()
                            }
                        }
                    }
                }
                box.region {
                    vgrow = Priority.ALWAYS
                }
                box.hbox(10.0) {
                    // The growing spacer pushes the export button to the right edge.
                    region {
                        hgrow = Priority.ALWAYS
                    }
                    export = button {
                        action { controller.triggerExport() }
                    }
                }
                pane.center = box

                shadowRoot = pane
                // Called after shadowRoot and all controls are assigned, so the controller can use
                // them.
                controller.init()
            }
            return shadowRoot!!
        }

    override fun updateText() {
        // Reading root first makes sure the labels exist before the controller sets their text.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // For example, an ExportModel with a null importModel, or any other input including null,
        // gives a fresh empty ImportModel.
        when (input) {
            is ImportModel ->
                controller.model = input
            is ExportModel ->
                controller.model = input.importModel ?: ImportModel()
            else -> {
                controller.model = ImportModel()
            }
        }
    }

    /**
     * Returns whatever model the controller holds at that moment.
     */
    override fun getOutput(): ImportModel =
        controller.model

    override fun dispose() {
        controller.dispose()
    }

}
