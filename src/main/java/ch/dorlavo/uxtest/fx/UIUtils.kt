/*
 * Builds small icon-based controls: radio and check-box toggle buttons whose material icon tracks
 * their selected state, a coloured circle icon and label, and a combo-box setup using
 * SimpleListCell. Each toggle builder draws the initial icon, subscribes to the selected property
 * to redraw it, and only then applies the requested state. Icon size defaults to 16, or to 20 for
 * check boxes.
 */
package ch.dorlavo.uxtest.fx

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.paint.Color
import javafx.util.Callback
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignR

fun buildRadioBoxIcon(color: Color, active: Boolean, size: Int? = null): FontIcon = createMaterialIcon(
	if(active) {
		MaterialDesignR.RADIOBOX_MARKED
	} else {
		MaterialDesignR.RADIOBOX_BLANK
	},
	size ?: 16,
	color
)

fun buildRadioBoxToggle(color: Color, active: Boolean = true, styleClass: String? = null, size: Int? = null): ToggleButton {
	val button = ToggleButton()
	button.addClass("transparent")
	if(styleClass != null) {
		button.addClass(styleClass)
	}
	button.graphic = buildRadioBoxIcon(color, active, size)
	// The subscription is kept in the button's properties under a fixed key, so the button holds a
	// reference to it. Each change rebuilds the icon and treats a null value as unselected.
	button.properties["UIUtils.RadioBoxToggle.sub"] = button.selectedProperty().subscribeCompat { b, v ->
		button.graphic = buildRadioBoxIcon(color, v == true, size)
	}
	button.isSelected = active
	return button
}

fun buildCheckBoxIcon(color: Color, active: Boolean, size: Int? = null): FontIcon = createMaterialIcon(
	if(active) {
		MaterialDesignC.CHECKBOX_MARKED_OUTLINE
	} else {
		MaterialDesignC.CHECKBOX_BLANK_OUTLINE
	},
	size ?: 20,
	color
)

fun buildCheckBoxToggle(color: Color, active: Boolean = true, styleClass: String? = null, size: Int? = null): ToggleButton {
	val button = ToggleButton()
	button.addClass("transparent")
	if(styleClass != null) {
		button.addClass(styleClass)
	}
	button.graphic = buildCheckBoxIcon(color, active, size)
	button.properties["UIUtils.CheckBoxToggle.sub"] = button.selectedProperty().subscribeCompat { b, v ->
		button.graphic = buildCheckBoxIcon(color, v == true, size)
	}
	button.isSelected = active
	return button
}

fun buildCircleIcon(color: Color, size: Int = 16): FontIcon = createMaterialIcon(
	MaterialDesignC.CIRCLE,
	size,
	color
)

fun buildCircleLabel(color: Color) = Label().apply {
	graphic = buildCircleIcon(color)
}

fun <T> ComboBox<T>.fillSimpleComboBox(
	entries: List<T>,
	textBuilder: ((T) -> String?)? = null,
	builder: (T) -> Node? = { null }
) {
	items.setAll(entries)
	// First and last are captured once here, so later changes to items do not move the end flags.
	// An empty list gives null for both.
	val f = items.firstOrNull()
	val l = items.lastOrNull()
	cellFactory = Callback { SimpleListCell(f, l, textBuilder, builder) }
	// A separate cell instance renders the closed combo box's selected item with the same rules.
	buttonCell = SimpleListCell(f, l, textBuilder, builder)
}
