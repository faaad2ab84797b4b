/*
 * Shows the metadata of an import as one wizard page: user id, app version, a performance column,
 * a buffer bloat column and notes. The view is built once, on the first read of root, which
 * assigns every label field and then calls controller.init(). setInput hands an ImportModel to the
 * controller, and getOutput returns the controller's model. Readiness and the auto-advance trigger
 * come from the controller.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Orientation
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

internal class ImportMetadata : WizardPage {

    /**
     * Created on first use and given this page; because the delegate is lazy, even dispose()
     * creates it if nothing touched it before.
     */
    private val controller by lazy {
        ImportMetadataController(this)
    }

    /**
     * Caches the built view; it stays null until root is first read.
     */
    private var shadowRoot: Pane? = null

    /**
     * These lateinit labels are assigned only inside the root getter, so reading one before root
     * throws UninitializedPropertyAccessException.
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

    internal lateinit var notes: Label

    /**
     * Navigation is fixed: back always leads to FILE and forward to STRATEGY.
     */
    override val previous: WizardPages get() {
        return ImportWizardPages.FILE
    }

    override val next: WizardPages get() {
        return ImportWizardPages.STRATEGY
    }

    override val ready: BooleanProperty get() {
        return controller.ready
    }

    override val triggerNext: BooleanProperty get() {
        return controller.trigger
    }

    /**
     * Each read returns a new property holding true, so going back is always allowed.
     */
    override val allowToGoBack: BooleanProperty get() {
        return SimpleBooleanProperty(true)
    }

    override val root: Pane
        get() {
            // Build only once; later reads return the cached pane.
            if (shadowRoot == null) {
                shadowRoot = BorderPane().apply {
                    val (titleContainer, titleLabel, subtitleLabel) = buildPageTitle()
                    top = titleContainer
                    title = titleLabel
                    subtitle = subtitleLabel

                    center = VBox(10.0).apply {
                        styleClass.add("pageContent")
                        paddingAll = 10.0

                        userId = label {
                            // Binding managed to visible makes a hidden label give up its layout
                            // space, and the label shows only when its text is non-null and
                            // non-empty, so text "" hides it.
                            managedProperty().bind(visibleProperty())
                            visibleWhen(textProperty().isNotNull.and(textProperty().isNotEmpty))

                        }

                        appVersion = label {
                            managedProperty().bind(visibleProperty())
                            visibleWhen(textProperty().isNotNull.and(textProperty().isNotEmpty))
                        }

                        hbox(10.0) {
                            vbox(10.0) {
                                hgrow = Priority.ALWAYS

                                performanceTitle = label {
                                    styleClass.add("text-bold")
                                }

                                performanceSeriesTestId = label {
                                    managedProperty().bind(visibleProperty())
                                    visibleWhen(textProperty().isNotNull.and(textProperty().isNotEmpty))
                                }

                                performanceResultCount = label {
                                    managedProperty().bind(visibleProperty())
                                    visibleWhen(textProperty().isNotNull.and(textProperty().isNotEmpty))
                                }
                            }
                            // Declared here so the buffer bloat title, built later in this row,
                            // can bind the separator's visibility.
                            lateinit var separator: Separator
                            // The separator is vertical because it sits between the two columns of
                            // this row.
                            children.add(cardContentSeparator.apply {
                                separator = this
                                orientation = Orientation.VERTICAL
                                managedProperty().bind(visibleProperty())
                            })
                            vbox(10.0) {
                                hgrow = Priority.ALWAYS

                                bufferBloatTitle = label {
                                    styleClass.add("text-bold")
                                    managedProperty().bind(visibleProperty())
                                    // the separator is only shown together with the buffer bloat column
                                    separator.visibleWhen(visibleProperty())
                                }

                                bufferBloatSeriesMeasurement = label {
                                    managedProperty().bind(visibleProperty())
                                    // These lines also need the title to be visible, so text "12"
                                    // stays hidden while bufferBloatTitle is hidden.
                                    visibleWhen(
                                        textProperty().isNotNull.and(textProperty().isNotEmpty)
                                            .and(bufferBloatTitle.visibleProperty())
                                    )
                                }

                                bufferBloatResultCount = label {
                                    managedProperty().bind(visibleProperty())
                                    visibleWhen(
                                        textProperty().isNotNull.and(textProperty().isNotEmpty)
                                            .and(bufferBloatTitle.visibleProperty())
                                    )
                                }
                            }
                        }
                        notes = label {
                            // Long notes wrap and stop growing at 175 pixels of height.
                            maxHeight = 175.0

                            isWrapText = true

                            managedProperty().bind(visibleProperty())
                            visibleWhen(textProperty().isNotNull.and(textProperty().isNotEmpty))
                        }
                    }
                }
                // Runs after every label is assigned and inside the null check, so init happens
                // once per page.
                controller.init()
            }

            return shadowRoot!!
        }

    override fun updateText() {
        // Reading root forces the view to be built, so the labels exist before the language
        // update.
        root
        controller.updateLanguage()
    }

    override fun setInput(input: Any?) {
        // Null or any input that is not an ImportModel becomes a new default ImportModel.
        val model = (input as? ImportModel) ?: ImportModel()

        controller.model = model
    }


    /**
     * Returns the model the controller holds, the same object passed in through setInput when it
     * was an ImportModel.
     */
    override fun getOutput(): ImportModel {
        return controller.model
    }

    override fun dispose() {
        controller.dispose()
    }

}
