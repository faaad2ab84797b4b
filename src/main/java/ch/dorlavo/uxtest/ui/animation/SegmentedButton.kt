package ch.dorlavo.uxtest.ui.animation

import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.util.Duration

/**
 * A row of items of which one is selected. A "selection" region slides under the selected item; each
 * item shows its node, or its selected node while it is selected. Styled by the classes
 * "segmented-button" and "selection".
 */
class SegmentedButton<T> : StackPane() {
    class Item<T>(val value: T, val node: Node?, val selectedNode: Node?) {
        internal val box = StackPane().apply { listOfNotNull(node, selectedNode).forEach { children += it } }
    }

    private val itemList = mutableListOf<Item<T>>()
    val items: List<Item<T>> get() = itemList
    val selectedItemProperty: ObjectProperty<Item<T>?> = SimpleObjectProperty(null)
    var selectedItem: Item<T>?
        get() = selectedItemProperty.get()
        set(value) = selectedItemProperty.set(value)

    private val row = HBox()
    private val selection = Region().apply {
        styleClass += "selection"
        isManaged = false
    }
    private var slide: Timeline? = null
    private var animateNextLayout = false

    init {
        styleClass += "segmented-button"
        children.addAll(selection, row)
        selectedItemProperty.addListener { _, _, _ ->
            showSelection()
            animateNextLayout = selection.width > 0
            requestLayout()
        }
    }

    internal fun add(item: Item<T>) {
        itemList += item
        row.children += item.box
        item.box.setOnMouseClicked { selectedItem = item }
        showSelection()
    }

    private fun showSelection() = itemList.forEach {
        val selected = it == selectedItem
        it.node?.isVisible = !selected || it.selectedNode == null
        it.selectedNode?.isVisible = selected
    }

    override fun layoutChildren() {
        super.layoutChildren()
        val box = selectedItem?.box
        selection.isVisible = box != null
        if (box == null) return
        val x = row.layoutX + box.layoutX
        selection.resize(box.width, box.height)
        selection.layoutY = row.layoutY + box.layoutY
        if (animateNextLayout && selection.layoutX != x) {
            slide?.stop()
            slide = Timeline(KeyFrame(Duration.millis(125.0), KeyValue(selection.layoutXProperty(), x))).apply { play() }
        } else if (slide?.status != Animation.Status.RUNNING) {
            selection.layoutX = x
        }
        animateNextLayout = false
    }
}

/** Creates a segmented button and adds it to this pane. */
fun <T> Pane.segmentedButton(op: SegmentedButton<T>.() -> Unit): SegmentedButton<T> = SegmentedButton<T>().also {
    children += it
    it.op()
}

/** Adds an item for [value] to this segmented button. */
fun <T> SegmentedButton<T>.item(value: T, graphic: Node? = null, selectedGraphic: Node? = null): SegmentedButton.Item<T> =
    SegmentedButton.Item(value, graphic, selectedGraphic).also { add(it) }
