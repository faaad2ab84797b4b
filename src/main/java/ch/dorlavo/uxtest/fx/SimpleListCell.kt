/*
 * Renders each item as a graphic from the builder or, if it returns null, as text, and tags the
 * cell with CSS pseudo-classes by comparing the item with the given first and last items.
 */
package ch.dorlavo.uxtest.fx

import javafx.scene.Node
import javafx.scene.control.ListCell

class SimpleListCell<T>(
	private val firstItem: T? = null,
	private val lastItem: T? = null,
	private val textBuilder: ((T) -> String?)? = null,
	private val builder: (T) -> Node? = { null }
) : ListCell<T>() {

	override fun updateItem(item: T?, empty: Boolean) {
		super.updateItem(item, empty)
		// A reused empty cell must drop every flag, its text binding and any graphic left from a
		// previous item.
		if (empty) {
			pseudoClassStateChanged(ComboBoxListCellPseudoClasses.FIRST, false)
			pseudoClassStateChanged(ComboBoxListCellPseudoClasses.IN_BETWEEN, false)
			pseudoClassStateChanged(ComboBoxListCellPseudoClasses.LAST, false)
			textProperty().unbind()
			text = ""
			graphic = null
			return
		}
		pseudoClassStateChanged(ComboBoxListCellPseudoClasses.FIRST, firstItem == item)
		// Uses equality, so with one entry the cell is both FIRST and LAST, and duplicates of
		// either end share that end's flag.
		pseudoClassStateChanged(ComboBoxListCellPseudoClasses.IN_BETWEEN, firstItem != item && lastItem != item)
		pseudoClassStateChanged(ComboBoxListCellPseudoClasses.LAST, lastItem == item)
		var node: Node?
		if (item != null) {
			node = builder(item)
			if (node != null) {
				textProperty().unbind()
				text = ""
				graphic = node
				return
			}
		}
		// No graphic from the builder: fall back to text
		item?.let {
			val s = textBuilder?.let { it(item) } ?: item.toString()
			text = s
		}
		graphic = null
	}

}
