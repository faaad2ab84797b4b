/*
 * Gives an undecorated (transparent) JavaFX stage its own window chrome: header buttons, dragging
 * by the header, a rounded clip, themed borders and edge resizing. Every public install method
 * does nothing unless stageStyle is TRANSPARENT, so the caller must set stageStyle (and stage,
 * which the border theme listener reads) before calling them. The header buttons and double-click
 * call winIconified, winMaximised, winFullscreen and winClose. Those save the window's setup in
 * stage.properties before filling a screen and restore it afterwards. Maximize and full-screen
 * changes flow back through adjustArc into installBorders, which drops rounded corners and edge
 * borders while the window fills the screen.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.booleanProperty
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.setMargin
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultRoundedArcValue
import ch.dorlavo.library.desktop.core.ui.defaultShapeIsRoundedRectangle
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.utils.WindowSetup
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.getOS
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.services.WindowSetupService
import ch.dorlavo.uxtest.ui.root.HeaderBar
import ch.dorlavo.uxtest.ui.root.Root

import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.EventHandler
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Separator
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.Rectangle
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignM
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

class WindowDecorator : KoinComponent {
    private val logger by lazy { createLogger(this) }
    private val windowSetupService by inject<WindowSetupService>()

    /**
     * Held in a property so the wrapper below can expose it as a plain var; the border theme
     * listener reads it at each theme change to decide whether corners stay rounded.
     */
    private val stageHolder: ObjectProperty<Stage?> = SimpleObjectProperty(this, "stageHolder", null)
    var stage: Stage?
        get() = stageHolder.value
        set(value) {
            stageHolder.value = value
        }

    /**
     * Every install method compares this to TRANSPARENT and does nothing otherwise, including
     * while it is still null.
     */
    private val stageStyleHolder: ObjectProperty<StageStyle?> = SimpleObjectProperty(this, "stageStyleHolder", null)
    var stageStyle: StageStyle?
        get() = stageStyleHolder.value
        set(value) {
            stageStyleHolder.value = value
        }

    /**
     * Set on the first installBorders call and never replaced, so the theme listener is registered
     * only once however often borders are reinstalled.
     */
    private var menuBorderThemeSub: Subscription? = null
    /**
     * Width in pixels of the edge zone used by border detection, the spacer regions beside the Mac
     * buttons, and (doubled) the top strip where drag presses are ignored.
     */
    private val borderDistance = 5
    private var startX: Double = 0.0
    private var startY: Double = 0.0
    private var cursorEvent: Cursor = Cursor.DEFAULT
    /**
     * Offsets of the press inside the scene; both non-null only while a header drag is in
     * progress.
     */
    private var xOffset: Double? = null
    private var yOffset: Double? = null

    /**
     * Adds window buttons to the header bar: a leading group of three small circular buttons on
     * Mac, otherwise trailing minimize, maximize and close buttons. Each action looks up the stage
     * from the header's scene when clicked and does nothing if there is no Stage yet.
     */
    fun installWindowDecoration(headerBar: HeaderBar) {
        if (StageStyle.TRANSPARENT == stageStyle) {
            if (OS.MAC == getOS()) {
                // Shared by all three Mac buttons: their glyphs show only while the pointer is
                // over the button group.
                val hover = booleanProperty(false)
                val collapse = scaleDown(createMaterialIcon(MaterialDesignA.ARROW_COLLAPSE, 8, Color.BLACK))
                val expand = scaleDown(createMaterialIcon(MaterialDesignA.ARROW_EXPAND, 8, Color.BLACK))

                // Inserted at index 0 so the Mac buttons come before any existing header content,
                // padded by a spacer on each side.
                val header = headerBar.headerBarContainer.children
                header.addAll(
                    0,
                    listOf(
                        Region().apply { minWidth = borderDistance.toDouble() },
                        HBox(10.0).apply {
                            alignment = Pos.CENTER_LEFT
                            onMouseEntered = EventHandler<MouseEvent> {
                                hover.value = true
                            }
                            onMouseExited = EventHandler<MouseEvent> {
                                hover.value = false
                            }
                            children.add(
                                createMaterialButton(
                                    iconCode = MaterialDesignW.WINDOW_CLOSE,
                                    size = 8,
                                    color = Color.BLACK
                                ) {
                                    styleClass += listOf("header", "mac-red")
                                    setDefaults(hover)
                                    scaleDown(graphic)
                                    action {
                                        val window = (headerBar.headerBarContainer.scene?.window as? Stage)
                                            ?: return@action
                                        winClose(window)
                                    }
                                })
                            children.add(createMaterialButton(
                                iconCode = MaterialDesignM.MINUS,
                                size = 8,
                                color = Color.BLACK
                            ) {
                                styleClass += listOf("header", "mac-yellow")
                                setDefaults(hover)
                                scaleDown(graphic)
                                action {
                                    val window = (headerBar.headerBarContainer.scene?.window as? Stage)
                                        ?: return@action
                                    winIconified(window)
                                }
                                // Minimizing is disabled while in full screen; both subscriptions end once the stage is known
                                var sScene: Subscription? = null
                                var sStage: Subscription? = null
                                // The stage is reached in two steps, scene then window; once a
                                // Stage appears the binding is made and both subscriptions are
                                // ended so it is bound only once.
                                sScene = sceneProperty().subscribeCompat { scene ->
                                    if (null != scene) {
                                        sStage = scene.windowProperty().subscribeCompat { window ->
                                            if (window is Stage) {
                                                disableProperty().bind(window.fullScreenProperty())
                                                sStage?.unsubscribe()
                                                sScene?.unsubscribe()
                                            }
                                        }
                                    }
                                }
                            })
                            button {
                                styleClass += listOf("header", "mac-green")
                                // Starting glyph; it is replaced by the binding below once the
                                // button reaches a Stage.
                                graphic = expand

                                var sScene: Subscription? = null
                                var sStage: Subscription? = null
                                sScene = sceneProperty().subscribeCompat { scene ->
                                    if (null != scene) {
                                        sStage = scene.windowProperty().subscribeCompat { window ->
                                            if (window is Stage) {
                                                // Recomputed whenever full screen or maximized
                                                // changes: expand while the window is in neither
                                                // state, collapse otherwise. Each evaluation
                                                // reapplies hover visibility to the glyph it
                                                // returns.
                                                graphicProperty().bind(
                                                    Bindings.createObjectBinding(
                                                        Callable {
                                                            val graphic =
                                                                if (!window.isFullScreen && !window.isMaximized) {
                                                                    expand
                                                                } else {
                                                                    collapse
                                                                }
                                                            graphic.visibleWhen(hover)
                                                            graphic
                                                        }, window.fullScreenProperty(), window.maximizedProperty()
                                                    )
                                                )
                                                sStage?.unsubscribe()
                                                sScene?.unsubscribe()
                                            }
                                        }
                                    }
                                }
                                setDefaults(hover)
                                action {
                                    val window = (headerBar.headerBarContainer.scene?.window as? Stage)
                                        ?: return@action
                                    winFullscreen(window)
                                }
                            }
                        },
                        Region().apply { minWidth = borderDistance.toDouble() },
                    )
                )

                header.add(
                    Region().apply { minWidth = borderDistance.toDouble() }
                )
            } else {
                val header = headerBar.headerBarContainer.children
                // Appended after existing content. Each item's managed state follows its
                // visibility, so hiding one also frees its layout space.
                header += listOf(
                    Separator(Orientation.VERTICAL).apply {
                        styleClass += listOf("thin", "white")
                        setMargin(insets(right = 5, left = 10))
                        managedProperty().bind(visibleProperty())
                    },
                    createMaterialButton(iconCode = MaterialDesignW.WINDOW_MINIMIZE, size = 22) {
                        styleClass += "header"
                        managedProperty().bind(visibleProperty())
                        action {
                            val window = (headerBar.headerBarContainer.scene?.window as? Stage)
                                ?: return@action
                            winIconified(window)
                        }
                    },
                    createMaterialButton(iconCode = MaterialDesignW.WINDOW_MAXIMIZE, size = 22) {
                        val altIcon = MaterialDesignW.WINDOW_RESTORE
                        val defIcon = MaterialDesignW.WINDOW_MAXIMIZE

                        styleClass += "header"
                        managedProperty().bind(visibleProperty())
                        action {
                            val window = (headerBar.headerBarContainer.scene?.window as? Stage)
                                ?: return@action
                            winMaximised(window)
                        }
                        var sScene: Subscription? = null
                        var sStage: Subscription? = null
                        // Same two-step scene then window lookup as the Mac buttons; the icon
                        // listeners stay on the stage after both lookup subscriptions end.
                        sScene = sceneProperty().subscribeCompat { scene ->
                            if (null != scene) {
                                sStage = scene.windowProperty().subscribeCompat { window ->
                                    if (window is Stage) {
                                        // Shows the restore icon while the window is maximized or in full screen
                                        fun toggleIcon(button: Button) {
                                            (button.graphic as? FontIcon)?.apply {
                                                this.iconCode =
                                                    if (!window.isMaximized && !window.isFullScreen) defIcon else altIcon
                                            }
                                        }
                                        window.fullScreenProperty().subscribeCompat {
                                            toggleIcon(this@createMaterialButton)
                                        }
                                        window.maximizedProperty().subscribeCompat {
                                            toggleIcon(this@createMaterialButton)
                                        }
                                        sStage?.unsubscribe()
                                        sScene?.unsubscribe()
                                    }
                                }
                            }
                        }
                    },
                    createMaterialButton(iconCode = MaterialDesignW.WINDOW_CLOSE, size = 28, color = Theming.colorSecurity) {
                        styleClass += "header"
                        managedProperty().bind(visibleProperty())
                        action {
                            val window = (headerBar.headerBarContainer.scene?.window as? Stage)
                                ?: return@action
                            winClose(window)
                        }
                    })
            }
        }
    }

    /**
     * Makes the HBox that holds the menu stack act as a title bar: double-click toggles maximize
     * and press, drag and release move the window. Handlers are (re)assigned each time the box
     * gets a scene; losing the scene leaves them as they are. Any exception is logged instead of
     * thrown.
     */
    fun installWindowDragging(ui: HeaderBar) {
        if (StageStyle.TRANSPARENT == stageStyle) {
            try {
                val box = (ui.menuStack.parent as? HBox)
                    ?: return
                box.sceneProperty().addListener { _, o, n ->
                    if (o != null && n == null) {
                        return@addListener
                    }

                    box.onMouseClicked = EventHandler<MouseEvent> {
                        // On Mac a double-click while in full screen does nothing; everywhere else
                        // it toggles maximize.
                        if (it.clickCount == 2) {
                            (box.scene.window as? Stage)?.apply {
                                if (OS.MAC != getOS() || !this.isFullScreen) {
                                    winMaximised(this)
                                }
                            }
                        }
                    }
                    box.onMousePressed = EventHandler<MouseEvent> {
                        this.onMousePressedDraggingHandler(it)
                    }
                    box.onMouseDragged = EventHandler<MouseEvent> {
                        // The new scene from this change is captured and used to find the window
                        // being moved.
                        this.onMouseDraggedDraggingHandler(n!!, it)
                    }
                    box.onMouseReleased = EventHandler<MouseEvent> {
                        this.onMouseReleasedDraggingHandler(it)
                    }
                }
            } catch (e: Exception) {
                logger.error(e)
            }
        }
    }

    /**
     * Clips the root stack to a rounded rectangle that tracks the stack's size. The arc is the
     * default value plus 14 when the default shape is a rounded rectangle. Full screen and
     * maximize changes then go through adjustArc.
     */
    fun installWindowShape(stage: Stage, root: Root) {
        if (StageStyle.TRANSPARENT == stageStyle) {
            val arc = defaultRoundedArcValue + (if (defaultShapeIsRoundedRectangle) 14 else 0)

            root.stack.shape = Rectangle().apply {
                widthProperty().bind(root.stack.widthProperty())
                heightProperty().bind(root.stack.heightProperty())
                arcWidth = arc.toDouble()
                arcHeight = arc.toDouble()
            }
            // The same rectangle serves as shape and clip, so adjustArc changing its arcs affects
            // both.
            root.stack.clip = root.stack.shape

            // A null value counts as false, which restores the rounded arc.
            stage.fullScreenProperty().subscribeCompat {
                adjustArc(root, arc, (it ?: false) == true)
            }

            stage.maximizedProperty().subscribeCompat {
                adjustArc(root, arc, (it ?: false) == true)
            }
        }
    }

    /**
     * Installs edge resizing on the stage's scene; without a scene it returns without doing
     * anything. Failures while adding the listener are logged, not thrown.
     */
    fun installWindowResizing(stage: Stage) {
        if (StageStyle.TRANSPARENT == stageStyle) {
            if (null == stage.scene) return

            // Clearing the hint stops the full-screen exit message from appearing over the custom
            // chrome.
            stage.fullScreenExitHint = ""
            try {
                addResizeListener(stage)
            } catch (e: Exception) {
                logger.error("Failed to install resize listener!", e)
            }
        }
    }

    /**
     * Styles header, menu and content so that together they draw one outline: header rounded at
     * the top two corners, menu at bottom-left, content at bottom-right, each bordering only its
     * outer edges. With maximized true all radii and borders are cleared and only the menu
     * background stays.
     */
    fun installBorders(header: Pane, menu: Pane, content: Pane, maximized: Boolean = false) {
        if (StageStyle.TRANSPARENT == stageStyle) {
            if (null == menuBorderThemeSub) {
                // Re-styles only the menu on each theme change and rounds its corner only while
                // the stage is neither maximized nor full screen. Header and content keep whatever
                // was set last.
                menuBorderThemeSub = Theming.themeProperty.subscribeCompat { ev ->
                    val themeStr = (if (ev.isDark()) "-box-background" else "white")
                    val arc = defaultRoundedArcValue
                    if (stage?.isMaximized != true && stage?.isFullScreen != true) {
                        menu.style =
                            "-fx-background-color: $themeStr;" + "-fx-border-color: transparent transparent -new-color-text -new-color-text;" + "-fx-border-radius: 0 0 0 ${arc}px;" + "-fx-border-width: 0 0 1px 1px;" + "-fx-background-radius: 0 0 0 ${arc}px;"
                    } else {
                        menu.style = "-fx-background-color: $themeStr;"
                    }
                    menu.lookup(".menu-container")?.apply {
                        style = if (stage?.isMaximized != true && stage?.isFullScreen != true) {
                            "-fx-background-radius: 0 0 0 ${arc}px;"
                        } else {
                            ""
                        }
                    }
                }
            }

            // Dark themes use the -box-background colour and light themes use white, matching the
            // theme listener above.
            val theme = (if (Theming.isDarkTheme()) "-box-background" else "white")

            if (maximized) {
                header.style = ""
                menu.style = "-fx-background-color: $theme;"
                menu.lookup(".menu-container")?.apply {
                    style = ""
                }
                content.style = ""
            } else {
                val arc = defaultRoundedArcValue
                header.style =
                    "-fx-border-color: -new-color-text -new-color-text transparent -new-color-text;" + "-fx-border-radius: ${arc}px ${arc}px 0 0;" + "-fx-border-width: 1px 1px 0 1px;" + "-fx-background-radius: ${arc}px ${arc}px 0 0;"
                menu.style = "-fx-background-color: $theme;" + "-fx-border-color: transparent transparent -new-color-text -new-color-text;" + "-fx-border-radius: 0 0 0 ${arc}px;" + "-fx-border-width: 0 0 1px 1px;" + "-fx-background-radius: 0 0 0 ${arc}px;"
                menu.lookup(".menu-container")?.style = "-fx-background-radius: 0 0 0 ${arc}px;"
                content.style = "-fx-border-color: transparent -new-color-text -new-color-text transparent;" + "-fx-border-radius: 0 0 ${arc}px 0;" + "-fx-border-width: 0 1px 1px 0;" + "-fx-background-radius: 0 0 ${arc}px 0;"
            }
        }
    }

    /**
     * Returns the service's setup for the stage when findAndSetScreen accepts it. Otherwise it
     * returns a default setup placed on the primary screen, so callers always get a screen to size
     * against.
     */
    private fun currentWindowSetup(stage: Stage): WindowSetup {
        return windowSetupService.current(stage).let {
            if (!windowSetupService.findAndSetScreen(stage, it)) {
                // No matching screen found: fall back to the default setup on the primary screen
                WindowSetupService.buildDefaultSetup().apply {
                    screen = Screen.getPrimary()
                }
            } else {
                it
            }
        }
    }

    private fun winIconified(stage: Stage) {
        stage.isIconified = (!stage.isIconified)
    }

    /**
     * Toggles full screen. On Windows and Mac it also sizes the stage by hand: entering saves the
     * pre-toggle setup under "windowSetup.fullScreen" and fills the screen's full bounds, and
     * leaving restores that saved position and size. Other systems rely on the toggle alone.
     */
    private fun winFullscreen(stage: Stage) {
        // Read before the toggle, so it holds the state being left.
        val maximised = stage.isFullScreen
        // Taken before the toggle so the saved setup describes the window in its normal state.
        val ws = currentWindowSetup(stage)

        stage.isFullScreen = (!stage.isFullScreen)

        when (getOS()) {
            OS.WINDOWS, OS.MAC -> {
                if (!maximised) {
                    stage.properties["windowSetup.fullScreen"] = ws
                    ws.screen.bounds.also {
                        stage.x = it.minX
                        stage.y = it.minY
                        stage.width = (it.maxX - it.minX)
                        stage.height = (it.maxY - it.minY)
                    }
                } else {
                    (stage.properties["windowSetup.fullScreen"] as? WindowSetup)?.let {
                        stage.x = it.posX
                        stage.y = it.posY
                        stage.width = it.width
                        stage.height = it.height
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Same pattern as winFullscreen but for maximize. It uses visualBounds, which exclude taskbars
     * and docks, and the key "windowSetup.maximized". For example, visual bounds from (0,0) to
     * (1920,1040) put the window at 0,0 sized 1920 by 1040.
     */
    internal fun winMaximised(stage: Stage) {
        val maximised = stage.isMaximized
        val ws = currentWindowSetup(stage)

        stage.isMaximized = (!stage.isMaximized)

        when (getOS()) {
            OS.WINDOWS, OS.MAC -> {
                if (!maximised) {
                    stage.properties["windowSetup.maximized"] = ws
                    ws.screen.visualBounds.also {
                        stage.x = it.minX
                        stage.y = it.minY
                        stage.width = (it.maxX - it.minX)
                        stage.height = (it.maxY - it.minY)
                    }
                } else {
                    (stage.properties["windowSetup.maximized"] as? WindowSetup)?.let {
                        stage.x = it.posX
                        stage.y = it.posY
                        stage.width = it.width
                        stage.height = it.height
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * The close event is fired through execOnFx, so the window's normal close handling runs as if
     * closed by the system.
     */
    private fun winClose(stage: Stage) {
        execOnFx {
            fireWindowCloseEvent(stage)
        }
    }

    /**
     * Starts a drag unless the press lands in the top 10 scene pixels (twice borderDistance), a
     * strip left free for resizing. A press at sceneY 8 is ignored; one at sceneY 30 records the
     * offsets and consumes the event.
     */
    internal fun onMousePressedDraggingHandler(e: MouseEvent) {
        if (e.sceneY <= (2 * borderDistance).toDouble()) {
            return
        }
        e.consume()
        xOffset = e.sceneX
        yOffset = e.sceneY
    }

    /**
     * Moves the window so the pointer keeps its original offset inside the scene. For example, a
     * press at sceneX 100 and a drag to screenX 600 put the window's x at 500. It does nothing
     * without a recorded press or while the window is maximized or in full screen.
     */
    internal fun onMouseDraggedDraggingHandler(scene: Scene, e: MouseEvent) {
        if (xOffset != null && yOffset != null) {
            if ((scene.window as? Stage)?.isFullScreen != true && (scene.window as? Stage)?.isMaximized != true) {
                e.consume()
                scene.window?.apply {
                    x = e.screenX - (xOffset ?: 0.0)
                }
                scene.window?.apply {
                    y = e.screenY - (yOffset ?: 0.0)
                }
            } else {
                return
            }
        } else {
            return
        }
    }

    /**
     * Ends the drag by clearing both offsets, so later drags without a new press do nothing.
     */
    internal fun onMouseReleasedDraggingHandler(e: MouseEvent) {
        if (xOffset != null && yOffset != null) {
            e.consume()
            xOffset = null
            yOffset = null
        } else {
            return
        }
    }

    /**
     * One ResizeListener receives move, press, drag and exit events at scene level and, when
     * installDeepListener is set, on every node under the root as it exists now. Nodes added later
     * are not covered.
     */
    private fun addResizeListener(stage: Stage, installDeepListener: Boolean = false) {
        val resizeListener = ResizeListener(stage)
        stage.scene.apply {
            addEventHandler(MouseEvent.MOUSE_MOVED, resizeListener)
            addEventHandler(MouseEvent.MOUSE_PRESSED, resizeListener)
            addEventHandler(MouseEvent.MOUSE_DRAGGED, resizeListener)
            addEventHandler(MouseEvent.MOUSE_EXITED, resizeListener)
            addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, resizeListener)

            if (installDeepListener) {
                root.childrenUnmodifiable.toList().forEach {
                    addListenerDeeply(it, resizeListener)
                }
            }
        }

        // While the stage is maximized or in full screen the listener is told to ignore events;
        // whichever property changed last decides. The value is assumed non-null.
        stage.maximizedProperty().subscribeCompat {
            resizeListener.ignoreEvent = it!!
        }

        stage.fullScreenProperty().subscribeCompat {
            resizeListener.ignoreEvent = it!!
        }
    }

    /**
     * Recursively adds the same handler for the five mouse event types to node and every
     * descendant present at call time; the child list is copied before iterating.
     */
    private fun addListenerDeeply(node: Node, listener: EventHandler<MouseEvent>) {
        node.apply {
            addEventHandler(MouseEvent.MOUSE_MOVED, listener)
            addEventHandler(MouseEvent.MOUSE_PRESSED, listener)
            addEventHandler(MouseEvent.MOUSE_DRAGGED, listener)
            addEventHandler(MouseEvent.MOUSE_EXITED, listener)
            addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, listener)

            if (this is Parent) {
                this.childrenUnmodifiable.toList().forEach {
                    addListenerDeeply(it, listener)
                }
            }
        }
    }

    /**
     * Maps a scene point to the window edge or corner within borderDistance of it, or null inside.
     * Corners are tested first, so on an 800-wide window the point x=797, y=3 gives TOP_RIGHT
     * rather than TOP_CENTER.
     */
    private fun detectBorder(stage: Stage, e: MouseEvent): Pos? {
        val w = stage.width
        val h = stage.height

        val x = e.sceneX
        val y = e.sceneY

        return when {
            x <= borderDistance && y <= borderDistance -> Pos.TOP_LEFT
            x <= borderDistance && h - y <= borderDistance -> Pos.BOTTOM_LEFT
            w - x <= borderDistance && y <= borderDistance -> Pos.TOP_RIGHT
            w - x <= borderDistance && h - y <= borderDistance -> Pos.BOTTOM_RIGHT
            x <= borderDistance -> Pos.CENTER_LEFT
            y <= borderDistance -> Pos.TOP_CENTER
            w - x <= borderDistance -> Pos.CENTER_RIGHT
            h - y <= borderDistance -> Pos.BOTTOM_CENTER
            else -> null
        }
    }

    /**
     * Turns a border position from detectBorder into the matching resize cursor; null or any other
     * value restores the default cursor.
     */
    private fun installCursor(pos: Pos?, stage: Stage) {
        when (pos) {
            Pos.TOP_LEFT -> stage.scene?.cursor = Cursor.NW_RESIZE
            Pos.BOTTOM_LEFT -> stage.scene?.cursor = Cursor.SW_RESIZE
            Pos.TOP_RIGHT -> stage.scene?.cursor = Cursor.NE_RESIZE
            Pos.BOTTOM_RIGHT -> stage.scene?.cursor = Cursor.SE_RESIZE

            Pos.CENTER_LEFT -> stage.scene?.cursor = Cursor.W_RESIZE
            Pos.TOP_CENTER -> stage.scene?.cursor = Cursor.N_RESIZE
            Pos.CENTER_RIGHT -> stage.scene?.cursor = Cursor.E_RESIZE
            Pos.BOTTOM_CENTER -> stage.scene?.cursor = Cursor.S_RESIZE

            else -> stage.scene?.cursor = Cursor.DEFAULT
        }
    }

    /**
     * Turns a Mac header button into a 14-pixel circle (radius 7) whose glyph shows only while
     * hover is true. It stops taking layout space when hidden.
     */
    private fun Button.setDefaults(hover: BooleanProperty) {
        shape = Circle(7.0)
        setMinSize(14.0, 14.0)
        setMaxSize(14.0, 14.0)
        graphic.translateY = 0.0
        graphic.visibleWhen(hover)
        managedProperty().bind(visibleProperty())
    }

    /**
     * Shrinks a glyph to 80% and shifts it half a pixel right and down to sit centred in the small
     * Mac buttons.
     */
    private fun scaleDown(node: Node): Node {
        node.scaleX = 0.8
        node.scaleY = 0.8
        node.translateX = 0.5
        node.translateY = 0.5
        return node
    }

    /**
     * With v true the clip becomes square-cornered, and the borders are reinstalled in maximized
     * form; with v false both are rounded again. It assumes the root container's top, left and
     * center are Panes and fails otherwise.
     */
    private fun adjustArc(root: Root, arc: Double, v: Boolean) {
        (root.stack.shape as? Rectangle)?.apply {
            arcWidth = if (!v) arc else 0.0
            arcHeight = if (!v) arc else 0.0

            val header = root.container.top as Pane
            val menu = root.container.left as Pane
            val content = root.container.center as Pane

            installBorders(header, menu, content, v)
        }
    }
}
