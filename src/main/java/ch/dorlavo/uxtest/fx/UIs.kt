/*
 * Builds JavaFX menu rows and floating action buttons, and each add function appends its result to
 * the receiver pane. addMenuEntry makes a row from an icon button on the left and, on the right,
 * either a text button or a collapsible TitledPane. When onNodeCreated is given, it also makes a
 * PopOver whose content is rebuilt from the popOver callback each time it shows.
 * createMenuTextButton builds the text button, and addMenuTextButton wraps it and adds it to the
 * pane. addFloatingActionButton and addFAB create "fab" buttons whose icon is chosen from the size
 * and color arguments, and addFAB also shapes the button.
 */
package ch.dorlavo.uxtest.fx

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import ch.dorlavo.library.desktop.core.ui.defaultRoundedArcMultiplier
import ch.dorlavo.library.desktop.core.ui.defaultRoundedArcValue
import ch.dorlavo.library.desktop.core.ui.defaultShapeIsRoundedRectangle
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.widgetDropShadow
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import javafx.beans.binding.Binding
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.TitledPane
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.Rectangle
import javafx.scene.shape.SVGPath
import javafx.scene.shape.Shape
import javafx.scene.text.TextAlignment
import javafx.util.Duration
import org.controlsfx.control.PopOver
import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.javafx.FontIcon

/**
 * Returns the left icon button and the right labeled node as a pair. Passing onNodeCreated
 * switches the whole entry into popover mode: a PopOver is created and the right side becomes a
 * TitledPane. Without it, pop stays null and every callback receives null.
 */
fun Pane.addMenuEntry(
    materialDesignIcon: Ikon,
    caption: String,
    wrapText: Boolean = true,
    iconSize: Int = 20,
    iconColor: Color = Theming.colorText,
    image: Image? = null,
    imageHover: Image? = null,
    svgPath: String? = null,
    svgScaleX: Double? = null,
    svgScaleY: Double? = null,
    shape: Shape? = null,
    shapeSize: Double = 50.0,
    shapeFill: Color = Theming.colorItr,
    shapeForceColor: Boolean = false,
    shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
    onClick: Button.(PopOver?) -> Unit = {},
    nodeSetup: Button.(PopOver?) -> Unit = {},
    nodeSetupAfterAdd: HBox.() -> Unit = {},
    popOver: (PopOver?) -> List<Node> = { emptyList() },
    onNodeCreated: (TitledPane.() -> Unit)? = null

): Pair<Labeled, Labeled> {
    // The PopOver exists only in TitledPane mode, so callbacks must handle a null popover in
    // text-button mode.
    val pop = if (onNodeCreated != null) {
        PopOver().apply {
            val po = this
            isDetachable = false
            fadeInDuration = Duration.millis(125.0)
            fadeOutDuration = Duration.millis(125.0)
            contentNode = VBox(10.0).apply {
                paddingAll = 12.0
            }
            // The children are rebuilt from popOver(po) on every showing, so each display gets fresh
            // nodes, and entries receive the popover so they can hide it.
            setOnShowing {
                (contentNode as? VBox)?.apply {
                    children.setAll(popOver(po))
                }
            }
            // Follow the dark theme in the owner scene of the popover
            setOnShown {
                (ownerWindow?.scene?.stylesheets ?: mutableListOf()).also { list ->
                    val css = "/res/application_dark.css"
                    // If there is no owner window or scene, the add or remove goes to a throwaway
                    // list and has no effect.
                    if (Theming.isDarkTheme) {
                        list.add(css)
                    } else {
                        list.remove(css)
                    }
                }
            }
            // These are the starting arrow and offset values; after the theme callback below has
            // run, they stay at its values, since nothing in this function restores them.
            cornerRadius = defaultRoundedArcValue
            arrowSize = 10.0
            arrowIndent = 0.0
            root.translateX = 0.0
            root.translateY = 0.0
            // Each time this callback runs, the arrow is removed and the popup root is shifted 13
            // to the right and 3 up.
            Theming.themeProperty.subscribeCompat {
                arrowSize = 0.0
                root.translateX = 13.0
                root.translateY = -3.0
            }
        }
    } else {
        null
    }

    val rightNode = if (onNodeCreated == null) {
        // addMenuTextButton already appends the button to this pane; JavaFX moves it to the row
        // when the HBox adds it below, because a node has only one parent. nodeSetup is passed as
        // the click action here, so it runs on every text click, not once.
        addMenuTextButton(caption, wrapText = false) {
            nodeSetup(this, pop)
        }
    } else {
        TitledPane().apply {
            setHgrow(Priority.ALWAYS)
            maxWidth = Double.MAX_VALUE
            this.text = caption
            this.isWrapText = wrapText
            isExpanded = false
            isFocusTraversable = false
            // Called with a null popover and only once, at creation. An empty list leaves the pane
            // without content, so expanding it shows nothing.
            popOver(null).also {
                if (it.isNotEmpty()) {
                    this.content = VBox(10.0).apply {
                        children.setAll(it)
                    }
                }
            }
            // Runs after caption, wrap and content are set, so the callback can override any of
            // them.
            onNodeCreated(this)
        }
    }

    // A material font icon is used unless an image or an SVG path is given. If both are given, the
    // image wins, since the when checks it first.
    val leftNode = if (image == null && svgPath == null) {
        createMaterialButton(materialDesignIcon, size = iconSize, color = iconColor) {
            styleClass.add("menu-icon")
            isFocusTraversable = false
            action {
                // rightNode must be built before this handler. While the text part is visible, an
                // icon click acts like a text click; onClick fires only when the text part is
                // hidden.
                if (rightNode.isVisible) {
                    nodeSetup(this, pop)
                } else {
                    onClick(this, pop)
                }
            }
        }
    } else {
        Button().apply {
            when {
                image != null -> {
                    val imageIcon = ImageView(image).apply {
                        isPreserveRatio = true
                        fitHeight = iconSize.toDouble()
                    }
                    // Without a hover image, entering the button keeps the normal image, so hover
                    // changes nothing.
                    val imageHoverIcon = imageHover?.let {
                        ImageView(it).apply {
                            isPreserveRatio = true
                            fitHeight = iconSize.toDouble()
                        }
                    }
                    graphic = imageIcon
                    setOnMouseEntered {
                        graphic = imageHoverIcon ?: imageIcon
                    }
                    setOnMouseExited {
                        graphic = imageIcon
                    }
                }

                svgPath != null -> {
                    // The fill uses the theme colors read at this moment and at each hover event.
                    // It switches to the accent color on enter and back to the text color on exit.
                    val pathIcon = SVGPath().apply {
                        this.content = svgPath
                        fill = Theming.colorText
                        svgScaleX?.let { scaleX = it }
                        svgScaleY?.let { scaleY = it }
                    }
                    graphic = Group(pathIcon)
                    setOnMouseEntered {
                        pathIcon.fill = Theming.colorItr
                    }
                    setOnMouseExited {
                        pathIcon.fill = Theming.colorText
                    }
                }
            }
            // A hidden icon then takes no layout space, so the text part can use the full row
            // width.
            managedProperty().bind(this.visibleProperty())
            styleClass.add("menu-icon")
            isFocusTraversable = false
            // Same dispatch as the font-icon branch: while the right node is visible, a click runs
            // nodeSetup, and only when it is hidden does onClick run.
            action {
                if (rightNode.isVisible) {
                    nodeSetup(this, pop)
                } else {
                    onClick(this, pop)
                }
            }
        }
    }

    leftNode.apply {
        // Shape choice: a given shape is refilled with shapeFill. Otherwise a Circle with radius
        // shapeSize is used, or a square with rounded corners where arc = shapeSize ×
        // defaultRoundedArcMultiplier. For example, the default 50.0 gives a circle of radius 50
        // or a 50×50 rounded square.
        this.shape = shape?.also { it.fill = shapeFill } ?: if (!shapeIsRoundedRectangle) {
            Circle(shapeSize).also {
                it.fill = shapeFill
            }
        } else {
            Rectangle(shapeSize, shapeSize, shapeFill).also {
                it.arcHeight = shapeSize * defaultRoundedArcMultiplier
                it.arcWidth = shapeSize * defaultRoundedArcMultiplier
            }
        }

        if (shapeForceColor) {
            // The inline style fixes the background color, and the theme subscription in the else
            // branch is skipped. The icon color is therefore never adjusted to the theme in this
            // case.
            style = "-fx-background-color: " + shapeFill.toCSSColor()
        } else {
            Theming.themeProperty.subscribeCompat {
                (this.graphic as? FontIcon)?.apply {
                    // Only a FontIcon graphic is recolored, so image and SVG icons are unaffected.
                    // An iconColor that differs from the current text color is kept. Otherwise a
                    // light theme gives the text color and a dark theme gives the icon color.
                    this.iconColor = when {
                        iconColor != Theming.colorText -> iconColor
                        !it.isDark -> Theming.colorText
                        else -> Theming.colorIcon
                    }
                }
            }
        }
    }

    HBox(6.0).apply {
        styleClass.add("menu-entry")
        alignment = Pos.TOP_LEFT
        prefHeight = 35.0
        if (rightNode is TitledPane) {
            // The 5-pixel top inset lines up the TitledPane header with the top-left aligned icon.
            rightNode.padding = Insets(5.0, 0.0, 0.0, 0.0)
        }
        children.addAll(leftNode, rightNode)
        // Runs once both children are in the row but before the row is added to this pane.
        nodeSetupAfterAdd(this)
        this@addMenuEntry.children.add(this@apply)
    }

    return leftNode to rightNode
}

/**
 * Builds a full-width menu button of at most 40 pixels in height. Clicks call onClick only while
 * the button is visible.
 */
fun createMenuTextButton(
    caption: String,
    captionBinding: Binding<String>? = null,
    wrapText: Boolean = true,
    captionTooltipBinding: Binding<String>? = null,
    graphic: Node? = null,
    contentDisplay: ContentDisplay = ContentDisplay.LEFT,
    tailIcon: Node? = null,
    secondContentDisplay: ContentDisplay = ContentDisplay.RIGHT,
    onClick: Button.() -> Unit = {}
): Button {
    return Button().apply {
        setHgrow(Priority.ALWAYS)
        maxWidth = Double.MAX_VALUE

        maxHeight = 40.0
        styleClass.add("menu")
        this.text = caption
        if (captionBinding != null) {
            // Once bound, the button text follows the binding, and caption is only the value it
            // starts with.
            this.textProperty().bind(captionBinding)
        }

        // Without a tail icon, the button's own text and graphic are used directly. With one, the
        // button shows only a composite HBox graphic.
        if (tailIcon == null) {
            isWrapText = wrapText
            this.graphic = graphic
            this.contentDisplay = contentDisplay
            isFocusTraversable = false
            textAlignment = TextAlignment.LEFT
            if (captionTooltipBinding != null) {
                this.tooltip = Tooltip("").apply {
                    this.textProperty().bind(captionTooltipBinding)
                }
            }
        } else {
            // Captured before the HBox scope, so the inner Label mirrors the button text,
            // including captionBinding updates.
            val textBinding = textProperty()
            this.contentDisplay = ContentDisplay.GRAPHIC_ONLY

            this.graphic = HBox(5.0).apply {
                alignment = Pos.CENTER_LEFT
                // Children go in this order: the graphic if placed LEFT, the tail if LEFT, the
                // label, the tail if RIGHT, then the graphic if RIGHT. With the defaults, LEFT and
                // RIGHT, this gives [graphic, label, tail].
                if (ContentDisplay.LEFT == contentDisplay && graphic != null) {
                    children.add(graphic)
                }
                if (ContentDisplay.GRAPHIC_ONLY != contentDisplay) {
                    if (ContentDisplay.LEFT == secondContentDisplay) {
                        children.add(tailIcon)
                    }
                    // A secondContentDisplay other than GRAPHIC_ONLY adds the text label.
                    // GRAPHIC_ONLY drops the label and also the tail, since the tail is only added
                    // for LEFT or RIGHT.
                    if (ContentDisplay.GRAPHIC_ONLY != secondContentDisplay) {
                        children.add(Label().apply {
                            setHgrow(Priority.ALWAYS)
                            maxWidth = Double.MAX_VALUE
                            this.textProperty().bind(textBinding)
                            isWrapText = wrapText
                            isFocusTraversable = false
                            textAlignment = TextAlignment.LEFT
                        })
                    }
                    if (ContentDisplay.RIGHT == secondContentDisplay) {
                        children.add(tailIcon)
                    }
                }
                if (ContentDisplay.RIGHT == contentDisplay && graphic != null) {
                    children.add(graphic)
                }

                if (captionTooltipBinding != null) {
                    Tooltip("").apply {
                        this.textProperty().bind(captionTooltipBinding)
                    }.also {
                        // Inside this scope, this is the HBox, so the tooltip is installed on the
                        // composite graphic and not set as the button's tooltip.
                        this.installTooltip(it)
                    }
                }
            }
        }

        alignment = Pos.CENTER_LEFT
        action {
            // This guard stops a hidden button from running its click action.
            if (isVisible) {
                onClick(this)
            }
        }
    }
}

fun Pane.addMenuTextButton(
    text: String,
    textProperty: Binding<String>? = null,
    wrapText: Boolean = true,
    tooltipProperty: Binding<String>? = null,
    addToPane: Boolean = true,
    graphic: Node? = null,
    contentDisplay: ContentDisplay = ContentDisplay.LEFT,
    secondGraphic: Node? = null,
    secondContentDisplay: ContentDisplay = ContentDisplay.RIGHT,
    onTextAction: Button.() -> Unit = {}
): Button {
    // Arguments are passed by position in createMenuTextButton's parameter order, so secondGraphic
    // becomes tailIcon. With addToPane set to false, the button is returned without being attached
    // to any parent.
    return createMenuTextButton(text, textProperty, wrapText, tooltipProperty, graphic, contentDisplay, secondGraphic, secondContentDisplay, onTextAction).also {
        if (addToPane) {
            this.children.add(it)
        }
    }
}

/**
 * Builds a "fab" button with a drop shadow and adds it to this pane. A given graphic replaces the
 * icon.
 */
fun Pane.addFloatingActionButton(
    icon: Ikon,
    iconSize: Int? = null,
    iconColor: Color? = null,
    graphic: Node? = null
): Button {
    return Button().apply {
        styleClass.add("fab")
        this.graphic =
            graphic ?: when {
                // The FontIcon overload is chosen by which of size and color are given. With
                // neither, the icon keeps the library defaults.
                iconSize != null && iconColor == null -> FontIcon.of(icon, iconSize)
                iconSize == null && iconColor != null -> FontIcon.of(icon, iconColor)
                iconSize != null && iconColor != null -> FontIcon.of(icon, iconSize, iconColor)
                else -> FontIcon.of(icon)
            }
        // Hiding the button also takes it out of layout, so it leaves no gap.
        managedProperty().bind(this.visibleProperty())
        isFocusTraversable = false
        widgetDropShadow()
        this@addFloatingActionButton.children.add(this)
    }
}

/**
 * Works like addFloatingActionButton, but also clips the button to a shape, can force its
 * background color, and can drop the shadow.
 */
fun Pane.addFAB(
    icon: Ikon,
    iconSize: Int? = null,
    iconColor: Color? = null,
    graphic: Node? = null,
    shape: Shape? = null,
    shapeSize: Double = 50.0,
    shapeFill: Color = Theming.colorItr,
    shapeForceColor: Boolean = false,
    shapeIsRoundedRectangle: Boolean = defaultShapeIsRoundedRectangle,
    withDropShadow: Boolean = true
): Button {
    return Button().apply {
        styleClass.add("fab")

        // Uses the same shape rule as addMenuEntry: a given shape, else a circle of radius
        // shapeSize, else a rounded square.
        this.shape = shape?.also { it.fill = shapeFill } ?: if (!shapeIsRoundedRectangle) {
            Circle(shapeSize).also {
                it.fill = shapeFill
            }
        } else {
            Rectangle(shapeSize, shapeSize, shapeFill).also {
                it.arcHeight = shapeSize * defaultRoundedArcMultiplier
                it.arcWidth = shapeSize * defaultRoundedArcMultiplier
            }
        }
        if (shapeForceColor) {
            // Only this inline style fixes the color; unlike addMenuEntry, there is no theme
            // subscription when it is off.
            style = "-fx-background-color: " + shapeFill.toCSSColor()
        }

        this.graphic =
            graphic ?: when {
                iconSize != null && iconColor == null -> FontIcon.of(icon, iconSize)
                iconSize == null && iconColor != null -> FontIcon.of(icon, iconColor)
                iconSize != null && iconColor != null -> FontIcon.of(icon, iconSize, iconColor)
                else -> FontIcon.of(icon)
            }
        managedProperty().bind(this.visibleProperty())
        isFocusTraversable = false
        // With withDropShadow set to false, the button is left without the shared widget shadow.
        if (withDropShadow) {
            widgetDropShadow()
        }
        this@addFAB.children.add(this)
    }
}
