/*
 * Builds a wizard page that shows export details and collects free-text notes, with state and text
 * handled by an ExportInfoController. The view is built on the first read of root, cached, and
 * only then is controller.init() called, so the labels and notes area exist before the controller
 * starts. updateText reads root first for the same reason. setInput merges an incoming ImportModel
 * into the controller's model, and getOutput returns that model as the page result.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.utils.PrettyTextArea
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.TextFormatter
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

class ExportInfo(
    private val previousPage: WizardPages = DefaultWizardPages.NONE,
    private val nextPage: WizardPages = ExportWizardPages.DIRECTORY,
    private val goBackAllowed: Boolean = false,
) : WizardPage {

    /**
     * The controller is created on first use and receives this page; the lateinit view fields are
     * only assigned once root has been built.
     */
    private val controller by lazy { ExportInfoController(this) }

    override val previous: WizardPages
        get() = previousPage

    override val next: WizardPages
        get() = nextPage

    override val ready: BooleanProperty
        get() = controller.ready

    override val triggerNext: BooleanProperty
        get() = controller.trigger

    /**
     * A new property is created on every read from the constructor flag, so changes made to a
     * returned property are not kept.
     */
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(goBackAllowed)

    /**
     * These views are assigned while root is being built; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var userId: Label
    internal lateinit var appVersion: Label

    internal lateinit var performanceTitle: Label
    internal lateinit var performanceSeriesTestId: Label
    internal lateinit var performanceResultCount: Label

    internal lateinit var bufferBloatTitle: Label
    internal lateinit var bufferBloatSeriesMeasurement: Label
    internal lateinit var bufferBloatResultCount: Label

    internal lateinit var notesTitle: Label
    internal lateinit var notes: PrettyTextArea
    internal lateinit var notesCapacity: Label

    /**
     * Holds the built view; it stays null until root is first read.
     */
    private var shadowRoot: Pane? = null

    /**
     * On the first read the pane is built, stored, and controller.init() runs once; later reads
     * return the stored pane.
     */
    override val root: Pane
        get() = shadowRoot ?: BorderPane().apply {
            buildPageTitle()
                .let { (header, title, subtitle) ->
                    top = header
                    // The page qualifier is needed because the destructured title and subtitle
                    // shadow the page's own fields.
                    this@ExportInfo.title = title
                    this@ExportInfo.subtitle = subtitle
                }

            center = VBox(10.0).apply {
                styleClass.add("pageContent")
                paddingAll = 10.0

                userId = label()
                appVersion = label()

                hbox(10.0) {
                    vbox(10.0) {
                        // Both columns are set to grow, so they share any extra width of the row.
                        hgrow = Priority.ALWAYS

                        performanceTitle = label {
                            styleClass.add("text-bold")
                        }
                        performanceSeriesTestId = label()
                        performanceResultCount = label()
                    }
                    children += cardContentSeparator.apply {
                        orientation = Orientation.VERTICAL
                    }
                    vbox(10.0) {
                        hgrow = Priority.ALWAYS

                        bufferBloatTitle = label {
                            styleClass.add("text-bold")
                        }
                        bufferBloatSeriesMeasurement = label()
                        bufferBloatResultCount = label()
                    }
                }

                // A spacer that adds a small gap above the notes section.
                region {
                    minHeight = 6.0
                }

                notesTitle = label()
                children += PrettyTextArea().apply {
                    // Keeps a reference to the area, since inside apply the receiver is the text
                    // area itself.
                    this@ExportInfo.notes = this
                    styleClass.add("notes-textarea")
                    // Returning null rejects the whole edit, so input is dropped rather than cut
                    // short: pasting 10 characters into 355 gives 365, and none of the paste is
                    // inserted.
                    textFormatter = TextFormatter<Any> { change ->
                        change.takeIf { it.controlNewText.length <= 360 }
                    }
                    isWrapText = true
                }
                notesCapacity = label {
                    styleClass.add("text-small-9")
                    alignment = Pos.TOP_RIGHT
                    textAlignment = TextAlignment.RIGHT
                    // The label spans the full width, so its right alignment places the text at
                    // the column's right edge.
                    maxWidth = Double.MAX_VALUE
                }
            }
        }.also {
            shadowRoot = it
            controller.init()
        }

    override fun updateText() {
        // On the first call this builds the view and runs controller.init(), so updateLanguage
        // finds the labels assigned.
        root // Ensure the view is instantiated
        controller.updateLanguage()
    }

    /**
     * Any other input type, including null, leaves the model unchanged; copy keeps the existing
     * notes and exportPath.
     */
    override fun setInput(input: Any?) {
        // Update the input in the model
        if (input is ImportModel) controller.model = controller.model.copy(importModel = input)
    }

    override fun getOutput(): ExportModel {
        return controller.model
    }

    /**
     * Because the controller is lazy, calling dispose on a page that was never shown creates a
     * controller just to dispose it.
     */
    override fun dispose() {
        controller.dispose()
    }
}
