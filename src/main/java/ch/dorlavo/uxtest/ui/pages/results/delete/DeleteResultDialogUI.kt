/*
 * Builds the view of a dialog for choosing measurement results to delete, and leaves its logic to
 * a DeleteResultDialogController that is created lazily on first use. The view tree is built on
 * the first build call and then cached. Building it also assigns the lateinit fields for the
 * result list, placeholder labels, count label and filter button, so build must run before
 * dispose. init starts the controller at most once. dispose tears the parts down and then reports
 * through onClose whether any results were deleted, while the dialog's back button asks for a
 * refresh only after deletions.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.fx.group
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.ui.DefaultDialog
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.pages.results.BufferBloatResultListCell
import ch.dorlavo.uxtest.ui.pages.results.FilterFAB
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultListCell
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.SelectionMode
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import javafx.scene.text.TextFlow
import org.koin.core.component.KoinComponent

/**
 * uiRefresh defaults to a no-op, so the back button then has no visible effect; onClose is
 * required and receives the controller's resultsWereDeleted flag.
 */
class DeleteResultDialogUI(
    val measurementType: MeasurementType,
    val uiRefresh: (Boolean) -> Unit = {},
    val initialFilter: FilterParameters,
    val onClose: (Boolean) -> Unit,
) : UIComponent<MeasurementType, Any>, Disposable,
    DefaultDialog.OnActionHandler, KoinComponent {

    // Set by init so that a repeated init call does not start the controller twice.
    override var isInitiated: Boolean = false
    override val buildParam: Any? = null
    override val initParam: MeasurementType = measurementType

    // Lazy, so the first access creates the controller; this happens in init or while root reads
    // translations, whichever comes first.
    internal val controller by lazy { DeleteResultDialogController(this) }


    // Caches the built tree; it stays null until root is first read.
    private var shadowRoot: Pane? = null
    // The getter builds the tree only when shadowRoot is null and stores the result through also,
    // so later reads return the same pane.
    private val root: Pane
        get() = shadowRoot ?: StackPane().apply {
            id = "deleteResultDialogUI"
            userData = this@DeleteResultDialogUI
            styleClass.add("delete-mode-dialog")
            maxHeight = Double.MAX_VALUE
            vgrow = Priority.ALWAYS

            children.add(VBox().apply {
                styleClass.add("delete-mode-dialog")
                vgrow = Priority.ALWAYS
                maxHeight = Double.MAX_VALUE

                children.add(ResponsiveContainer(true).apply {
                    styleClass.add("transparent-pane")
                    maxHeight = Double.MAX_VALUE
                    vgrow = Priority.ALWAYS

                    content = VBox(10.0).apply {
                        padding = insets(16.0, 4.0)
                        alignment = Pos.TOP_CENTER

                        vbox {
                            maxWidth = 1000.0
                            alignment = Pos.CENTER

                            paddingLeft = 6.0
                            paddingRight = 6.0

                            // The title's parent is fixed at 28 pixels tall and wrapping is turned
                            // off, so a long header stays on one line instead of growing the card.
                            cardPane(fillHeight = true)
 { title, _ ->
                                (title.parent as Pane).applySize(
                                    height = FXSize(min = 28, max = 28)
                                )
                                title.apply {
                                    isWrapText = false
                                    text = controller.shortcutHeaderTranslation
                                }

                                children.add(TextFlow().apply {
                                    styleClass.add("delete-dialog-description")
                                    children.addAll(controller.shortcutDescriptionTranslation)
                                })
                            }

                        }
                        // Lets the content VBox take the remaining height, so the result list
                        // below the card can stretch.
                        vgrow = Priority.ALWAYS
                        children.add(createResultList())
                    }
                })
            })
            // The group is stacked over the list at the bottom right. With pick-on-bounds off,
            // clicks on its empty area reach the list beneath.
            group {
                StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
                StackPane.setMargin(this, insets(right = 12.0, bottom = 10.0))
                isPickOnBounds = false

                // The filter button gets the controller's filterHolder, so the button and the
                // controller work on the same holder object.
                deleteFilterFAB = FilterFAB(measurementType, isDeleteDialog = true, externalFilterHolder = controller.filterHolder).also { fab ->
                    fab.build().also { filterFAB ->
                        // Once attached to a scene, keep the filter button below the scene height
                        filterFAB.sceneProperty().addListener(object : ChangeListener<Scene> {
                            override fun changed(
                                obs: ObservableValue<out Scene>,
                                old: Scene?,
                                scene: Scene?
                            ) {
                                // The scene is null while the button is detached, so the listener
                                // keeps waiting for a real scene.
                                if (scene == null) return

                                // This caps the button's height at 150 less than the scene height;
                                // for an 800-high scene the cap is 650, and it follows later
                                // resizes.
                                filterFAB.maxHeightProperty().bind(scene.heightProperty().subtract(150.0))
                                // Removing the listener means the binding is made only for the
                                // first scene the button joins.
                                filterFAB.sceneProperty().removeListener(this)
                            }
                        })
                        children.add(filterFAB)
                    }
                }
            }
        }.also { shadowRoot = it }

    private lateinit var emptyPlaceholder: VBox
    private lateinit var emptyLabel: Label
    private lateinit var emptyFilterLabel: Label
    lateinit var resultList: PrettyListView<Any>

    var checkboxButton: Button? = null
    var deleteButton: Button? = null

    private fun createResultList() = VBox().apply {
        vgrow = Priority.ALWAYS
        maxHeight = Double.MAX_VALUE
        alignment = Pos.TOP_CENTER

        children.add(StackPane().apply {
            maxHeight = Double.MAX_VALUE
            VBox.setVgrow(this, Priority.ALWAYS)
            resultList = PrettyListView<Any>().apply {
                id = "deleteResultList"
                styleClass.addAll("no-hbar", "results-list", "deletion-list")

                // The visibility is unbound first because setting a bound JavaFX property throws.
                hBar.visibleProperty().unbind()
                hBar.isVisible = false

                maxHeight = Double.MAX_VALUE
                alignment = Pos.TOP_CENTER
                maxWidth = 1000.0

                // Multiple selection lets several results be marked for deletion at once.
                this.selectionModel.selectionMode = SelectionMode.MULTIPLE

                // Each cell type matches the measurementType given to the dialog; the cast to
                // ListCell<Any> is unchecked.
                setCellFactory {
                    when (measurementType) {
                        MeasurementType.PERFORMANCE -> PerformanceResultListCell()
                        MeasurementType.BUFFER_BLOAT -> BufferBloatResultListCell()
                    } as ListCell<Any>
                }

                // The placeholder appears whenever the list has no items. The filter hint below
                // starts hidden.
                placeholder = VBox(10.0).apply {
                    emptyPlaceholder = this
                    alignment = Pos.CENTER
                    padding = insets(20.0)

                    emptyLabel = label {
                        styleClass.add("text-large")
                        textAlignment = TextAlignment.CENTER
                        isWrapText = true

                        text = controller.emptyPlaceholderTranslation
                    }

                    emptyFilterLabel = label {
                        styleClass.add("text-small")
                        textAlignment = TextAlignment.CENTER
                        isWrapText = true
                        // Binding managed to visible removes the hidden hint from layout, so the
                        // main empty label stays centred.
                        managedProperty().bind(visibleProperty())
                        isVisible = false

                        text = controller.filteredPlaceholderTranslation
                    }
                }
            }

            // The count overlay sits at the bottom centre of the stack. Its managed state follows
            // visibility, so hiding it frees its space.
            resultCountGroup = Group().apply {
                managedProperty().bind(visibleProperty())
                isPickOnBounds = false
                StackPane.setAlignment(this, Pos.BOTTOM_CENTER)
                StackPane.setMargin(this, insets(bottom = 10.0))

                vbox {
                    styleClass.add("results-counter")
                    spacing = 4.0
                    padding = insets(6.0, 3.0)

                    resultCountLabel = label {
                        id = "countLabel"
                    }
                }
            }

            // The order of children matters: the count group is added after the list, so it is
            // drawn on top.
            children.add(resultList)
            children.add(resultCountGroup)
        })
    }

    // The param is ignored. Only the first call starts the controller.
    override fun init(param: MeasurementType?) {
        if (!isInitiated) {
            isInitiated = true
            controller.init()
        }
    }

    // The param is ignored; each call returns the same cached pane.
    override fun build(param: Any?): Pane = root

    // Steps run in this order: clear the selection, dispose the filter button, dispose the
    // controller, then call onClose. resultList and deleteFilterFAB must already exist, so build
    // must have run.
    override fun dispose() {
        resultList.selectionModel.clearSelection()
        deleteFilterFAB.dispose()
        controller.dispose()

        // The flag is read after controller.dispose, so onClose sees its final value.
        onClose(controller.resultsWereDeleted)
    }

    internal lateinit var resultCountLabel: Label
    private lateinit var resultCountGroup: Group

    lateinit var deleteFilterFAB: FilterFAB

    // Returns true for every button id. Only the back button has a side effect.
    override fun onAction(buttonId: String, dialog: OverlayDialog, data: Any?): Boolean = when (buttonId) {
        "default-dialog.back-button" -> {
            // A refresh is requested only if something was deleted, so closing without changes
            // does not reload the caller.
            if (controller.resultsWereDeleted) {
                uiRefresh(true)
            }
            true
        }
        else -> true
    }
}
