// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.fx), written from its callers in this program.
package ch.dorlavo.library.desktop.core.fx

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.event.EventTarget
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.control.*
import javafx.scene.image.ImageView
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.*
import javafx.scene.text.Text
import javafx.scene.text.TextFlow

private const val TOGGLE_GROUP_KEY = "fx.togglegroup"

/** Adds [node] to the receiver's children when the receiver holds children; a BorderPane is left to the caller. */
fun EventTarget.addChildIfPossible(node: Node) {
    when (this) {
        is BorderPane -> Unit
        is ScrollPane -> content = node
        is Pane -> children.add(node)
        is Group -> children.add(node)
        is ToolBar -> items.add(node)
        is TitledPane -> content = node
        is Tab -> content = node
    }
}

private fun <T : Node> EventTarget.build(node: T, op: T.() -> Unit): T {
    addChildIfPossible(node)
    node.op()
    return node
}

fun EventTarget.hbox(spacing: Number = 0, alignment: Pos? = null, op: HBox.() -> Unit = {}): HBox =
    build(HBox(spacing.toDouble()).also { b -> alignment?.let { b.alignment = it } }, op)

fun EventTarget.vbox(spacing: Number = 0, alignment: Pos? = null, op: VBox.() -> Unit = {}): VBox =
    build(VBox(spacing.toDouble()).also { b -> alignment?.let { b.alignment = it } }, op)

fun EventTarget.label(text: String = "", op: Label.() -> Unit = {}): Label = build(Label(text), op)
fun EventTarget.button(op: Button.() -> Unit = {}): Button = build(Button(), op)
fun EventTarget.region(op: Region.() -> Unit = {}): Region = build(Region(), op)
fun EventTarget.stackpane(op: StackPane.() -> Unit = {}): StackPane = build(StackPane(), op)
fun EventTarget.gridpane(op: GridPane.() -> Unit = {}): GridPane = build(GridPane(), op)
fun EventTarget.pane(op: Pane.() -> Unit = {}): Pane = build(Pane(), op)
fun EventTarget.group(op: Group.() -> Unit = {}): Group = build(Group(), op)
fun EventTarget.checkbox(op: CheckBox.() -> Unit = {}): CheckBox = build(CheckBox(), op)
fun EventTarget.textfield(op: TextField.() -> Unit = {}): TextField = build(TextField(), op)
fun EventTarget.textflow(op: TextFlow.() -> Unit = {}): TextFlow = build(TextFlow(), op)
fun EventTarget.text(value: String = "", op: Text.() -> Unit = {}): Text = build(Text(value), op)
fun EventTarget.hyperlink(op: Hyperlink.() -> Unit = {}): Hyperlink = build(Hyperlink(), op)
fun EventTarget.imageview(op: ImageView.() -> Unit = {}): ImageView = build(ImageView(), op)
fun EventTarget.progressbar(op: ProgressBar.() -> Unit = {}): ProgressBar = build(ProgressBar(), op)
fun EventTarget.separator(orientation: Orientation = Orientation.HORIZONTAL, op: Separator.() -> Unit = {}): Separator =
    build(Separator(orientation), op)

/** Creates a group; toggles built inside [op] on the receiver's children join it. */
fun EventTarget.togglegroup(op: ToggleGroup.() -> Unit = {}): ToggleGroup {
    val group = ToggleGroup()
    val props = (this as? Node)?.properties
    val previous = props?.put(TOGGLE_GROUP_KEY, group)
    group.op()
    if (previous != null) props[TOGGLE_GROUP_KEY] = previous else props?.remove(TOGGLE_GROUP_KEY)
    return group
}

private fun EventTarget.joinGroup(toggle: Toggle) {
    ((this as? Node)?.properties?.get(TOGGLE_GROUP_KEY) as? ToggleGroup)?.let { toggle.toggleGroup = it }
}

fun EventTarget.togglebutton(text: String? = null, op: ToggleButton.() -> Unit = {}): ToggleButton =
    build(ToggleButton(text).also { joinGroup(it) }, op)

fun EventTarget.radiobutton(op: RadioButton.() -> Unit = {}): RadioButton = build(RadioButton().also { joinGroup(it) }, op)

/** Adds the nodes built in [op] as a new row of the grid, one column each. */
fun GridPane.row(op: Pane.() -> Unit) {
    val holder = Pane().apply(op)
    val nodes = holder.children.toList()
    holder.children.clear()
    val row = rowCount
    nodes.forEachIndexed { column, node -> add(node, column, row) }
}

@set:JvmName("hgrowSet")
var Node.hgrow: Priority?
    get() = HBox.getHgrow(this) ?: GridPane.getHgrow(this)
    set(value) {
        HBox.setHgrow(this, value)
        GridPane.setHgrow(this, value)
    }

@set:JvmName("vgrowSet")
var Node.vgrow: Priority?
    get() = VBox.getVgrow(this) ?: GridPane.getVgrow(this)
    set(value) {
        VBox.setVgrow(this, value)
        GridPane.setVgrow(this, value)
    }

infix fun Node.setHgrow(priority: Priority) { hgrow = priority }
infix fun Node.setVgrow(priority: Priority) { vgrow = priority }
@JvmName("setHgrowOf")
fun setHgrow(node: Node, priority: Priority) = node.setHgrow(priority)
@JvmName("setVgrowOf")
fun setVgrow(node: Node, priority: Priority) = node.setVgrow(priority)

/** The margin within the parent layout (HBox, VBox, StackPane, GridPane, BorderPane, FlowPane). */
@set:JvmName("marginSet")
var Node.margin: Insets?
    get() = when (parent) {
        is VBox -> VBox.getMargin(this)
        is StackPane -> StackPane.getMargin(this)
        is GridPane -> GridPane.getMargin(this)
        is BorderPane -> BorderPane.getMargin(this)
        is FlowPane -> FlowPane.getMargin(this)
        else -> HBox.getMargin(this)
    }
    set(value) {
        HBox.setMargin(this, value)
        VBox.setMargin(this, value)
        StackPane.setMargin(this, value)
        GridPane.setMargin(this, value)
        BorderPane.setMargin(this, value)
        FlowPane.setMargin(this, value)
    }

fun Node.setMargin(insets: Insets) { margin = insets }

fun insets(all: Number): Insets = Insets(all.toDouble())
fun insets(vertical: Number, horizontal: Number): Insets =
    Insets(vertical.toDouble(), horizontal.toDouble(), vertical.toDouble(), horizontal.toDouble())
fun insets(top: Number = 0, right: Number = 0, bottom: Number = 0, left: Number = 0): Insets =
    Insets(top.toDouble(), right.toDouble(), bottom.toDouble(), left.toDouble())
val Number.insets: Insets get() = insets(this)

private fun Region.pad(top: Double = padding.top, right: Double = padding.right, bottom: Double = padding.bottom, left: Double = padding.left) {
    padding = Insets(top, right, bottom, left)
}

@set:JvmName("paddingAllSet")
var Region.paddingAll: Number
    get() = listOf(padding.top, padding.right, padding.bottom, padding.left).average()
    set(value) { padding = Insets(value.toDouble()) }
@set:JvmName("paddingTopSet")
var Region.paddingTop: Number
    get() = padding.top
    set(value) = pad(top = value.toDouble())
@set:JvmName("paddingBottomSet")
var Region.paddingBottom: Number
    get() = padding.bottom
    set(value) = pad(bottom = value.toDouble())
@set:JvmName("paddingLeftSet")
var Region.paddingLeft: Number
    get() = padding.left
    set(value) = pad(left = value.toDouble())
@set:JvmName("paddingRightSet")
var Region.paddingRight: Number
    get() = padding.right
    set(value) = pad(right = value.toDouble())
@set:JvmName("paddingHorizontalSet")
var Region.paddingHorizontal: Number
    get() = (padding.left + padding.right) / 2
    set(value) = pad(left = value.toDouble(), right = value.toDouble())
@set:JvmName("paddingVerticalSet")
var Region.paddingVertical: Number
    get() = (padding.top + padding.bottom) / 2
    set(value) = pad(top = value.toDouble(), bottom = value.toDouble())

fun Region.setPaddingAll(value: Number) { paddingAll = value }
fun Region.setPaddingTop(value: Number) { paddingTop = value }
fun Region.setPaddingBottom(value: Number) { paddingBottom = value }
fun Region.setPaddingLeft(value: Number) { paddingLeft = value }
fun Region.setPaddingRight(value: Number) { paddingRight = value }
fun Region.setPaddingHorizontal(value: Number) { paddingHorizontal = value }
fun Region.setPaddingVertical(value: Number) { paddingVertical = value }

/** The constraints of column [index], created (with those before it) when missing. */
fun GridPane.constraintsForColumn(index: Int): ColumnConstraints? {
    while (columnConstraints.size <= index) columnConstraints.add(ColumnConstraints())
    return columnConstraints[index]
}

fun GridPane.constraintsForRow(index: Int): RowConstraints? {
    while (rowConstraints.size <= index) rowConstraints.add(RowConstraints())
    return rowConstraints[index]
}

@JvmName("constraintsForColumnOf")
fun constraintsForColumn(grid: GridPane, index: Int): ColumnConstraints? = grid.constraintsForColumn(index)

fun Node.addClass(vararg styleClasses: String) {
    styleClass.addAll(styleClasses.filter { it !in styleClass })
}

fun Pane.add(node: Node) { children.add(node) }
operator fun Pane.plusAssign(node: Node) { children.add(node) }
fun Pane.clear() = children.clear()

fun ButtonBase.action(op: () -> Unit) { onAction = EventHandler<ActionEvent> { op() } }
fun MenuItem.action(op: () -> Unit) { onAction = EventHandler<ActionEvent> { op() } }
@JvmName("actionOf")
fun action(item: MenuItem, op: () -> Unit) = item.action(op)

fun booleanProperty(initial: Boolean = false): BooleanProperty = SimpleBooleanProperty(initial)

fun Clipboard.setContent(op: ClipboardContent.() -> Unit): Boolean = setContent(ClipboardContent().apply(op))
