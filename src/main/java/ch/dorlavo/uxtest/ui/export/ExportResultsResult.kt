/*
 * Builds the result page of an export wizard: a JavaFX view with a waiting box, a success box and
 * a failure box, all hidden at first, whose labels and boxes are exposed to an
 * ExportResultsResultController. The view tree is built once, on the first read of root, and then
 * cached; building it also assigns the lateinit label and box references and calls the
 * controller's init. The wizard passes an ExportResultsModel in through setInput. updateText
 * builds the view if needed, refreshes the texts and then starts the export, and getOutput returns
 * the controller's current model.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

class ExportResultsResult(
    val measurementType: MeasurementType,
    private val previousPage: WizardPages = ExportResultsWizardPages.TYPE,
    private val nextPage: WizardPages = DefaultWizardPages.NONE
) : WizardPage {
    /**
     * Created on first use with a reference to this page, so the ready and trigger properties
     * always come from the same controller instance.
     */
    private val controller by lazy {
        ExportResultsResultController(this)
    }
    /**
     * Cached view tree, which stays null until root is read for the first time.
     */
    private var shadowRoot: Pane? = null

    /**
     * These are assigned only while root builds the view, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var subtitle: Label
    internal lateinit var waitingBox: VBox
    internal lateinit var waitingMessage: Label
    internal lateinit var resultBox: VBox
    internal lateinit var result: Label
    internal lateinit var resultFailedBox: VBox
    internal lateinit var resultFailed: Label

    override val previous: WizardPages
        get() = previousPage

    override val next: WizardPages
        get() = nextPage

    override val ready: BooleanProperty
        get() = controller.ready

    override val triggerNext: BooleanProperty
        get() = controller.trigger

    /**
     * Each read returns a new property that holds true, so going back is always allowed.
     */
    override val allowToGoBack: BooleanProperty
        get() = SimpleBooleanProperty(true)

    override val root: Pane
        get() {
            // Later reads return the cached pane, so the tree and the label references are built
            // only once.
            shadowRoot?.let {
                return it
            }

            return BorderPane().apply {
                val (c, t, s) = buildPageTitle()
                top = c
                title = t
                subtitle = s
                // Binding managed to visible means the title takes no layout space while it is
                // hidden. The three boxes below use the same pattern.
                title.managedProperty().bind(title.visibleProperty())
                title.isVisible = false

                center = VBox(10.0).apply {
                    styleClass.add("pageContent")
                    setPaddingAll(10.0)

                    waitingBox = vbox(20.0) {
                        alignment = Pos.CENTER
                        children.add(DorlavoIcon(4).apply {
                            iconScaleX = 0.08
                            iconScaleY = 0.08
                        })
                        waitingMessage = label {
                            alignment = Pos.CENTER
                            wrapping(FXSize(500, max = 575), textAlignment = TextAlignment.CENTER)
                        }

                        managedProperty().bind(visibleProperty())
                        // Hidden at start; none of the three state boxes shows until its
                        // visibility is changed elsewhere.
                        isVisible = false
                    }

                    resultBox = vbox(20.0) {
                        alignment = Pos.CENTER
                        // Growing regions above and below the icon and label push them to the
                        // vertical middle of the box.
                        region {
                            vgrow = Priority.ALWAYS
                        }
                        children.add(
                            createMaterialIcon(
                                MaterialDesignC.CHECK_CIRCLE,
                                32,
                                Theming.getColorSpeed()
                            )
                        )
                        result = label {
                            alignment = Pos.CENTER
                            wrapping(FXSize(500, max = 575), textAlignment = TextAlignment.CENTER)
                        }

                        region {
                            vgrow = Priority.ALWAYS
                        }

                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }

                    resultFailedBox = vbox(20.0) {
                        alignment = Pos.CENTER
                        region {
                            vgrow = Priority.ALWAYS
                        }
                        children.add(
                            createMaterialIcon(
                                MaterialDesignC.CLOSE_CIRCLE,
                                32,
                                Theming.getColorSecurity()
                            )
                        )
                        resultFailed = label {
                            alignment = Pos.CENTER
                            wrapping(FXSize(500, max = 575), textAlignment = TextAlignment.CENTER)
                        }

                        region {
                            vgrow = Priority.ALWAYS
                        }

                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }
                }

                // The pane is cached before init runs, so any read of root during init returns
                // this pane instead of building a second tree.
                shadowRoot = this
                controller.init()
            }
        }

    override fun updateText() {
        // Read only for its side effect: it builds the view and runs controller.init if that has
        // not happened yet, so the lateinit labels exist before the language update.
        root

        controller.updateLanguage()
        // The export starts after the texts are set, and this happens on every call to updateText.
        controller.triggerExport()
    }

    override fun setInput(input: Any?) {
        // Null or any other type is ignored, and the previously held model stays in place.
        if (input !is ExportResultsModel) {
            return
        }

        controller.model = input
    }

    /**
     * Passes on the model the controller currently holds as this page's output.
     */
    override fun getOutput(): ExportResultsModel = controller.model

    override fun dispose() {
        controller.dispose()
    }
}
