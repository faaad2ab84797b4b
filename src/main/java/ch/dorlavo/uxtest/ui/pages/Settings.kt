/*
 * Builds the settings page: a rounded card whose header holds a three-item segmented button
 * (General, Performance, Bufferbloat) and whose body is a stack holding three scrollable pages of
 * settings cards. The root and each page are built on first read and then cached in the matching
 * shadow field, so later reads return the same nodes and the cards inside are created only once.
 * Reading root assigns container, card, the segment fields and contentStack, and then reads the
 * three page getters, which bind to contentStack's width. Lifecycle calls and menu actions go to a
 * SettingsController that is created lazily with this view.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.MenuProvider
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultBackgroundRadius
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.animation.SegmentedButton
import ch.dorlavo.uxtest.ui.animation.item
import ch.dorlavo.uxtest.ui.animation.segmentedButton
import ch.dorlavo.uxtest.ui.pages.settings.MeasurementCard
import ch.dorlavo.uxtest.ui.pages.settings.NewSeriesCard
import ch.dorlavo.uxtest.ui.pages.settings.OtherSettingsCard
import ch.dorlavo.uxtest.ui.pages.settings.ReferenceSystemCard
import ch.dorlavo.uxtest.ui.pages.settings.UISettingsCard
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignR
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

class Settings : UIComponent<Any?, Any?>, Disposable, Reinitializable, OnChangePage, MenuProvider {
    /**
     * Created on first access, which is normally the controller.init() call in init(); it receives
     * this view so it can reach the internal fields below.
     */
    private val controller: SettingsController by lazy { SettingsController(this) }

    /*
        Elements usually required for every view
     */
    private var shadowRoot: Pane? = null

    /**
     * Builds the whole view tree on first read; every later read returns the cached shadowRoot, so
     * build() can be called repeatedly without duplicating nodes.
     */
    private val root: Pane
        get() {
            if (shadowRoot != null) {
                return shadowRoot!!
            }

            val responsiveContainer = ResponsiveContainer()

            // The column holding the card: children are 10 px apart, padding is 5 px and width is
            // capped at 1000 px. Its clip rectangle follows the column's own size, so anything
            // drawn outside those bounds is cut off.
            VBox(10.0).apply {
                // Assigned first because the clip bindings below and the later layout code all
                // read container.
                container = this
                setPaddingAll(5.0)
                maxWidth = 1000.0

                // Clip the content to the bounds of the container
                val rectangle = Rectangle().apply {
                    widthProperty().bind(container.widthProperty())
                    heightProperty().bind(container.heightProperty())
                }
                container.clip = rectangle
            }
            // The lambda gets the header title and configures the card's header and body; the
            // returned CardPane is kept in card so that card.card can be added to container later.
            card = createCardPane(
                rounded = true,
                fillHeight = true,
                showHeader = true
            ) { title, _ ->
                title.contentDisplay = ContentDisplay.GRAPHIC_ONLY
                val headerBox = HBox(0.0).apply {
                    setPaddingAll(3.0)

                    // Each item gets two labels built by createLabel: a normal one and a selected
                    // one that differs only in its white text.
                    settingsSegmentedButton = segmentedButton {
                        settingsSegmentGeneral = item(
                            "General",
                            graphic = createLabel(
                                "General",
                                createMaterialIcon(MaterialDesignC.COG_OUTLINE)
                            ),
                            selectedGraphic = createLabel("General", createMaterialIcon(MaterialDesignC.COG_OUTLINE), true)
                        )
                        settingsSegmentPerformance = item(
                            "Performance",
                            graphic = createLabel(
                                "Performance",
                                createMaterialIcon(MaterialDesignS.SPEEDOMETER)
                            ),
                            selectedGraphic = createLabel("Performance", createMaterialIcon(MaterialDesignS.SPEEDOMETER), true)
                        )
                        settingsSegmentBufferBloat = item(
                            "Bufferbloat",
                            graphic = createLabel(
                                "Bufferbloat",
                                createMaterialIcon(MaterialDesignR.ROUTER_NETWORK)
                            ),
                            selectedGraphic = createLabel(
                                "Bufferbloat",
                                createMaterialIcon(MaterialDesignR.ROUTER_NETWORK),
                                true
                            )
                        )
                        // General is the segment selected when the page first appears.
                        selectedItem = settingsSegmentGeneral
                    }
                }
                title.graphic = headerBox

                // With managed bound to visible, the card takes no layout space while it is
                // hidden.
                managedProperty().bind(visibleProperty())

                // Make it responsive
                setVgrow(this, Priority.ALWAYS)
                // Together with vgrow ALWAYS, the card is at least 225 px tall and may grow
                // without limit to fill the height the column gives it.
                minHeight = 225.0
                prefHeight = Region.USE_COMPUTED_SIZE
                maxHeight = Double.MAX_VALUE

                // All three pages go into this one stack, so they share the same area.
                contentStack = stackpane {
                    // Transparent background with the default rounded corners
                    background = Background(BackgroundFill(Color.TRANSPARENT, CornerRadii(defaultBackgroundRadius), null))

                    // Make it responsive
                    setVgrow(this, Priority.ALWAYS)
                    minHeight = Region.USE_COMPUTED_SIZE
                    prefHeight = Region.USE_COMPUTED_SIZE
                    maxHeight = Double.MAX_VALUE

                    // Keeps the stack from growing wider than the column.
                    maxWidthProperty().bind(container.widthProperty())

                    // The clip reaches past the stack on every side. For a stack W×H it covers x
                    // from -2 to W+4 and y from -5 to H+10, so content may draw a few pixels
                    // beyond the stack edges before it is cut.
                    val rectangle = Rectangle().apply {
                        translateX = -2.0
                        translateY = -5.0
                        widthProperty().bind(this@stackpane.widthProperty().add(6.0))
                        heightProperty().bind(this@stackpane.heightProperty().add(15.0))
                    }
                    clip = rectangle
                }

                // Reading the three page getters here builds them. Each binds its content width to
                // contentStack, so this line must stay after the assignment of contentStack above.
                contentStack.children.addAll(generalSettings, performanceSettings, bufferBloatSettings)
            }
            container.children.add(card.card)

            // Let it be responsive
            responsiveContainer.content = container
            // Pref height MAX_VALUE makes the column ask for all the height it can get; the
            // max-height binding below then limits it.
            container.prefHeight = Double.MAX_VALUE

            // Cached before the final sizing steps; a second read of root goes straight to the
            // cache at the top of this getter.
            shadowRoot = responsiveContainer
            responsiveContainer.prefHeight = Region.USE_COMPUTED_SIZE
            responsiveContainer.maxHeight = Double.MAX_VALUE

            // The column stays 10 px shorter than the responsive container. For example, a
            // container height of 700 gives a column max height of 690.
            container.maxHeightProperty().bind(responsiveContainer.heightProperty().subtract(10.0))
            return responsiveContainer
        }

    /*
        Custom elements on this view
     */
    private lateinit var container: VBox
    private lateinit var card: CardPane
    /**
     * These lateinit fields are set only while root is first built; reading them before build()
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var settingsSegmentedButton: SegmentedButton<String>
    internal lateinit var settingsSegmentGeneral: SegmentedButton.Item<String>
    internal lateinit var settingsSegmentPerformance: SegmentedButton.Item<String>
    internal lateinit var settingsSegmentBufferBloat: SegmentedButton.Item<String>

    internal lateinit var contentStack: StackPane

    /**
     * Caches for the three page getters; null means the page has not been built yet.
     */
    private var shadowGeneralSettings: Region? = null
    private var shadowPerformanceSettings: Region? = null
    private var shadowBufferBloatSettings: Region? = null

    /*
        General settings elements
     */
    internal var referenceSystemCard: ReferenceSystemCard? = null
    internal var uiSettingsCard: UISettingsCard? = null
    internal var otherSettingsCard: OtherSettingsCard? = null

    /*
        Performance settings elements
     */
    internal var performanceMeasurementCard: MeasurementCard? = null
    /**
     * All card references stay null until their page getter has run for the first time; after that
     * they point to the cards shown on that page.
     */
    internal var performanceNewSeriesCard: NewSeriesCard? = null

    /*
        Bufferbloat settings elements
     */
    internal var bufferBloatMeasurementCard: MeasurementCard? = null
    internal var bufferBloatNewSeriesCard: NewSeriesCard? = null

    /**
     * General Settings Page
     */
    internal val generalSettings: Region
        get() {
            // Returns the cached page when it exists, so the cards are not created a second time.
            if (shadowGeneralSettings != null) {
                return shadowGeneralSettings!!
            }

            val root = VBox()
            // Scroll pane filling its VBox; fit-to-width and fit-to-height stretch the content to
            // the viewport size.
            val scrollPane = PrettyScrollPane().apply {
                setVgrow(this, Priority.ALWAYS)
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
            }
            root.children.add(scrollPane)

            // Content column with 10 px spacing and 3 px padding. Its max width is tied to
            // contentStack, so this getter needs root's build to have assigned contentStack
            // already.
            val content = VBox(10.0).apply {
                adjustScrollSpeed(scrollPane)
                setPaddingAll(3.0)
                maxWidthProperty().bind(contentStack.widthProperty())

                // Each card is built with initAndBuild and has its max width bound to this column.
                // Cards are added top to bottom: reference system, UI settings, other settings.
                referenceSystemCard = ReferenceSystemCard().also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }

                uiSettingsCard = UISettingsCard().also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }

                otherSettingsCard = OtherSettingsCard().also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }
            }

            scrollPane.content = content

            // From here on this same VBox is returned, so the three cards above stay the only
            // instances.
            shadowGeneralSettings = root

            return root
        }

    /**
     * Performance Settings Page
     */
    internal val performanceSettings: Region
        get() {
            // Same caching as generalSettings; a cached page returns before any card is created.
            if (shadowPerformanceSettings != null) {
                return shadowPerformanceSettings!!
            }

            val root = VBox()
            val scrollPane = PrettyScrollPane().apply {
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
            }
            root.children.add(scrollPane)

            val content = VBox(10.0).apply {
                adjustScrollSpeed(scrollPane)
                setPaddingAll(3.0)
                maxWidthProperty().bind(contentStack.widthProperty())

                // Both cards on this page are given MeasurementType.PERFORMANCE; the bufferbloat
                // page builds the same two card types with BUFFER_BLOAT.
                performanceMeasurementCard = MeasurementCard(MeasurementType.PERFORMANCE).also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }

                performanceNewSeriesCard = NewSeriesCard(MeasurementType.PERFORMANCE).also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }
            }

            scrollPane.content = content

            shadowPerformanceSettings = root

            return root
        }

    /**
     * Bufferbloat Settings Page
     */
    internal val bufferBloatSettings: Region
        get() {
            // Same caching as the other two pages.
            if (shadowBufferBloatSettings != null) {
                return shadowBufferBloatSettings!!
            }

            val root = VBox()
            val scrollPane = PrettyScrollPane().apply {
                isFitToWidth = true
                isFitToHeight = true
                styleClass.add("transparent-scroll-pane")
            }
            root.children.add(scrollPane)

            val content = VBox(10.0).apply {
                adjustScrollSpeed(scrollPane)
                setPaddingAll(3.0)
                maxWidthProperty().bind(contentStack.widthProperty())

                // Same card layout as the performance page, but configured for
                // MeasurementType.BUFFER_BLOAT.
                bufferBloatMeasurementCard = MeasurementCard(MeasurementType.BUFFER_BLOAT).also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }

                bufferBloatNewSeriesCard = NewSeriesCard(MeasurementType.BUFFER_BLOAT).also {
                    val card = it.initAndBuild()
                    card.maxWidthProperty().bind(this.widthProperty())
                    children.add(card)
                }
            }

            scrollPane.content = content

            shadowBufferBloatSettings = root

            return root
        }

    /*
        Elements that are used to prevent duplicate initialization
     */
    override var isInitiated: Boolean = false



    /*
        UIComponent methods
     */
    override fun init(initParam: Any?) {
        // The flag is set before the controller starts, so it is already true while
        // controller.init() runs.
        isInitiated = true

        // First access to controller, so this is where the lazy controller is normally created.
        controller.init()
    }

    override val initParam: Any? get() {
        return null
    }

    /**
     * The parameter is ignored; the first call builds the whole tree through root, and later calls
     * return the same Pane.
     */
    override fun build(buildParam: Any?): Pane {
        return root
    }

    override val buildParam: Any? get() {
        return null
    }

    /**
     * Called whenever this view changes
     */
    override fun onChangePage(): Boolean {
        // Pass on to controller
        if (!controller.onChangePage()) {
            // The result is exactly the controller's answer: false when the controller rejects the
            // page change, true otherwise.
            return false
        }

        return true
    }

    /**
     * Returns a list of the menu items belonging to this view
     */
    override fun getMenuItems(): List<MenuItem> {
        // Every call creates new MenuItems and reads their texts from the controller at that
        // moment. Each item's action only forwards to the matching controller method.
        val defaultSettings = MenuItem().apply {
            text = controller.defaultSettingsText
            action(this) {
                controller.applyDefaults()
            }
        }

        val export = MenuItem().apply {
            text = controller.exportDatabaseText
            action(this) {
                controller.exportDatabase()
            }
        }

        val import = MenuItem().apply {
            text = controller.importDatabaseText
            action(this) {
                controller.importDatabase()
            }
        }

        // The menu shows the items in this order: defaults, export, import.
        return listOf(defaultSettings, export, import)
    }

    override fun dispose() {
        // Cleanup is left entirely to the controller; the cached nodes and cards are kept as they
        // are.
        controller.dispose()
    }

    override fun reinit() {
        // Reinitialization goes only to the controller; the view tree is not rebuilt.
        controller.reinit()
    }

    override fun initAndBuild(initParam: Any?, buildParam: Any?): Pane {
        // Delegates to the interface's default, which runs init and build with the given
        // parameters.
        return super.initAndBuild(initParam, buildParam)
    }

    /**
     * Segment label helper: selected labels get white text, others use the looked-up CSS color
     * -new-header-bar, which the stylesheet must define.
     */
    private fun createLabel(text: String, graphic: Node? = null, selected: Boolean = false): Label {
        return Label(text).apply {
            this.text = text
            this.graphic = graphic
            this.style = "-fx-text-fill: ${if (selected) "white" else "-new-header-bar"};"
        }
    }
}
