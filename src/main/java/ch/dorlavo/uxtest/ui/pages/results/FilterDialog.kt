/*
 * Builds and drives a filter dialog for measurement results and leaves the decisions to a separate
 * controller. The view is built lazily on the first call to build: a card with a back button in
 * the header, a clipped stack that holds a main menu page, and a footer with a count label, an OK
 * button and an optional extra action. Each button forwards to the controller, which reaches back
 * into the internal lateinit fields to change texts, visibility and pages. The companion function
 * opens the dialog in an overlay. On close it disposes the dialog, passes the result on and, for a
 * non-delete dialog, stores a non-null result in the app data.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingHorizontal
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import javafx.beans.binding.Bindings
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.FlowPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignF
import org.kordamp.ikonli.materialdesign2.MaterialDesignH
import org.kordamp.ikonli.materialdesign2.MaterialDesignL
import org.kordamp.ikonli.materialdesign2.MaterialDesignN
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

/**
 * UI component that owns its controller and exposes its nodes as internal fields so the controller
 * can fill and toggle them; onClose receives this dialog together with the chosen parameters, or
 * null.
 */
class FilterDialog(
    internal val initialFilterParameters: FilterParameters,
    internal val filterFor: MeasurementType,
    internal val onClose: (FilterDialog, FilterParameters?) -> Unit
) : UIComponent<Any?, Any?>, Disposable {

    /***** Controller *****/
    private val controller: FilterDialogController by lazy { FilterDialogController(this) }

    /***** view *****/
    private var shadowRoot: Pane? = null
    /**
     * Builds the node tree once and caches it in shadowRoot, so later reads return the same card
     * instead of building a second tree.
     */
    private val root: Pane
        get() {
            if (shadowRoot == null) {
                cardPane = createCardPane().apply {
                    card.setVgrow(Priority.ALWAYS)
                    header.alignment = Pos.CENTER_LEFT

                    // Inserting at index 0 places the back button in front of whatever the card
                    // header already contains.
                    header.children.add(
                        0,
                        createMaterialButton(
                            iconCode = MaterialDesignA.ARROW_LEFT,
                            size = 22,
                            op = {

                                back = this
                                back.styleClass.addAll(arrayOf("button-transparent", "menu-ltd-effect"))
                                back.setMinSize(32.0, 22.0)
                                back.setMaxSize(32.0, 22.0)
                                back.setPaddingHorizontal(10.0)
                                back.translateY = 2.0
                                back.action {
                                    controller.onBack()
                                }
                            }
                        )
                    )

                    // The content column holds the clipped page stack and, below it, the footer
                    // row.
                    content.alignment = Pos.CENTER
                    content.children.addAll(
                        StackPane().apply {
                            // contentStack must be assigned before the clip below binds to its
                            // size, otherwise reading the lateinit field throws.
                            contentStack = this
                            setVgrow(Priority.ALWAYS)
                            // A clip rectangle that tracks the stack's size keeps child pages from
                            // drawing outside the stack, for example while they are offset or
                            // larger than it.
                            this.clip = Rectangle().apply {
                                widthProperty().bind(contentStack.widthProperty())
                                heightProperty().bind(contentStack.heightProperty())
                            }

                            // The main menu page is the first child of the stack; further pages
                            // are expected to be pushed by the controller.
                            addMainPage()
                        },
                        VBox(5.0).apply {
                            hbox(spacing = 5.0).apply {
                                minHeight = 30.0
                                alignment = Pos.CENTER
                                // Binding managed to visible means a hidden count label also gives
                                // up its layout space, so the spacer can push the buttons left.
                                count = label {
                                    managedProperty().bind(visibleProperty())
                                }

                                region {
                                    setHgrow(Priority.ALWAYS)
                                }

                                ok = button {
                                    managedProperty().bind(visibleProperty())
                                    action {
                                        controller.onOk()
                                    }
                                    id = "filter-confirm"
                                }

                                // The tertiary button shows only while the controller has given it
                                // non-empty text, and being unmanaged while hidden it takes no
                                // space.
                                otherAction = button {
                                    styleClass.add("tertiary")
                                    managedProperty().bind(visibleProperty())
                                    visibleWhen(textProperty().isNotEmpty)
                                    action {
                                        controller.onOtherAction()
                                    }
                                }
                            }
                        }
                    )
                }
                // The card itself, not the whole card pane, serves as the component's root.
                shadowRoot = cardPane.card
            }
            return shadowRoot!!
        }

    internal lateinit var cardPane: CardPane
    internal lateinit var contentStack: StackPane

    /**
     * Fills the main page with one menu button per filter category and, below them, the area that
     * shows current selections.
     */
    private fun StackPane.addMainPage() {
        vbox(spacing = 10.0) {
            // White icons on a dark theme, otherwise the theme's text color; every menu icon below
            // uses this value.
            val colorWhiteForDarkTheme = Color.WHITE.takeIf { Theming.theme.isDark() } ?: Theming.colorText

            // Every node here binds managed to visible so that the controller can hide categories
            // that do not apply without leaving gaps.
            managedProperty().bind(visibleProperty())
            // Each menu button only calls its matching controller method, which decides what page
            // or content to show.
            series = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignF.FORMAT_LIST_NUMBERED, 16,
                    colorWhiteForDarkTheme!!)
                action {
                    controller.showSeries()
                }
                managedProperty().bind(visibleProperty())
            }

            timeRange = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignC.CALENDAR_RANGE_OUTLINE, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showTimeRange()
                }
                managedProperty().bind(visibleProperty())
            }
            connection = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignH.HELP_NETWORK_OUTLINE, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showConnection()
                }
                managedProperty().bind(visibleProperty())
            }
            result = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignC.CHECK_ALL, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showResult()
                }
                managedProperty().bind(visibleProperty())
            }
            tls = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignL.LOCK, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showTls()
                }
                managedProperty().bind(visibleProperty())
            }
            referenceSystem = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignS.SERVER, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showReferenceSystem()
                }
                managedProperty().bind(visibleProperty())
            }
            ipAddressType = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignN.NETWORK, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showIpAddressType()
                }
                managedProperty().bind(visibleProperty())
            }
            limit = button {
                styleClass.add("menu")
                graphic = createMaterialIcon(MaterialDesignC.COUNTER, 16,
                        colorWhiteForDarkTheme!!)
                action {
                    controller.showLimit()
                }
                managedProperty().bind(visibleProperty())
            }
            // Section for the currently selected filter values: a separator, a wrapping hint label
            // and a scrollable flow of entries.
            selectedContent = vbox(spacing = 10.0) {
                managedProperty().bind(visibleProperty())
                children.add(cardContentSeparator)

                removalHint = label {
                    styleClass.add("text-small")
                    // Capping the hint at the page width lets its text wrap instead of widening
                    // the dialog.
                    maxWidthProperty().bind(this@addMainPage.widthProperty())
                    isWrapText = true
                }

                children.add(
                    PrettyScrollPane().apply {
                        isFitToWidth = true
                        isFitToHeight = true
                        styleClass.add("transparent-scroll-pane")

                        // selectedFlow is created here, before the visibility binding below reads
                        // its children.
                        selectedFlow = FlowPane(10.0, 10.0)
                        selectedFlow.adjustScrollSpeed(this)
                        content = selectedFlow
                    }
                )
                // The whole section shows only while the flow has at least one child, so an empty
                // selection hides the separator and hint too.
                visibleWhen(Bindings.isNotEmpty(selectedFlow.children))
            }
        }
    }

    /***** view components *****/
    internal lateinit var ok: Button
    internal lateinit var cancel: Button
    internal lateinit var back: Button
    internal lateinit var otherAction: Button
    internal lateinit var count: Label

    /**
     * Category buttons on the main page, assigned while addMainPage runs.
     */
    internal lateinit var series: Button
    internal lateinit var timeRange: Button
    internal lateinit var connection: Button
    internal lateinit var result: Button
    internal lateinit var tls: Button
    internal lateinit var referenceSystem: Button
    internal lateinit var ipAddressType: Button
    internal lateinit var limit: Button

    internal lateinit var selectedContent: VBox
    internal lateinit var removalHint: Label
    internal lateinit var selectedFlow: FlowPane

    /**
     * Set by init before the controller starts.
     */
    override var isInitiated = false

    /**
     * The first access to the lazy controller creates it here, after which its init runs.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    /**
     * This component takes no init or build parameter, so both getters return null.
     */
    override val initParam: Any?
        get() = null

    override val buildParam: Any?
        get() = null

    /**
     * Cleanup is left entirely to the controller.
     */
    override fun dispose() {
        controller.dispose()
    }

    companion object {
        /**
         * Opens the filter dialog in the given overlay, 475 wide and 375 high (at most 475), and
         * returns the dialog's result as typed by dialog.show.
         */
        fun showFilterDialog(
            dialog: OverlayDialog,
            filterFor: MeasurementType = MeasurementType.PERFORMANCE,
            currentFilter: FilterParameters,
            isDeleteDialog: Boolean = false,
            onFilterResult: (FilterParameters?) -> Unit = {}
        ) : FilterParameters? =
            dialog.show(
                width = FXSize(475, max = 475),
                height = FXSize(375, max = 475),
            ) {
                // AppData is looked up through Koin with a throwaway KoinComponent, since this
                // companion is not one itself.
                val appData = object : KoinComponent {
                    val value: AppData by inject()
                }.value

                // Order on close: dispose the dialog, hand the result to the overlay and close it,
                // call the caller's callback, then persist. For example, a non-null result for
                // BUFFER_BLOAT with isDeleteDialog false becomes appData.filterBufferBloat; a null
                // result or a delete dialog changes nothing in appData.
                val onClose: (FilterDialog, FilterParameters?) -> Unit = { filterDialog, result ->
                    filterDialog.dispose()
                    dialog.setResult(result)
                    dialog.close()

                    onFilterResult(result)

                    if (result != null && !isDeleteDialog) {
                        // Each measurement type keeps its own stored filter, so choosing a
                        // performance filter leaves the buffer bloat filter untouched.
                        when (filterFor) {
                            MeasurementType.PERFORMANCE -> appData.filterPerformance = result
                            MeasurementType.BUFFER_BLOAT -> appData.filterBufferBloat = result
                        }
                    }
                }
                // The dialog starts from a copy of the current filter rather than the caller's own
                // instance.
                FilterDialog(currentFilter.copy(), filterFor, onClose).initAndBuild()
            }
    }

    /**
     * The first build call triggers the lazy construction in root; later calls return the cached
     * card.
     */
    override fun build(param: Any?): Pane = root

}
