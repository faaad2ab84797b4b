/*
 * Lays out a three-column GridPane whose column widths are percentages picked by comparing the
 * grid's own width against two thresholds (small, medium or large band). A width listener calls
 * the matching onSmall, onMedium or onLarge callback with the grid on every width change, not only
 * when a threshold is crossed. initColumnConstraints binds each column's percentWidth to a binding
 * that re-reads the band and the override flag. Changing any percentage triple or the thresholds
 * rebuilds those bindings, because the bindings only observe width and the override flag.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.constraintsForColumn
import ch.dorlavo.uxtest.utils.Constants
import java.util.concurrent.Callable
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.GridPane

/**
 * This class represents a GridPane with three columns that will change their relative width according to the overall
 * width of the grid. Different distributions of the relative columns widths can be specified for large, medium, and
 * small grid widths.
 * There are three callback hooks: $onSmall, $onMedium, and $onLarge that will be called whenever the grid width
 * crosses the thresholds.
 *
 * - onSmall: (ResponsiveGrid)->Unit will be called when layout changes to small
 * - onMedium: (ResponsiveGrid)->Unit will be called when layout changes to medium
 * - onLarge: (ResponsiveGrid)->Unit will be called when layout changes to large
 */
class ResponsiveGrid(
		val onSmall: (ResponsiveGrid) -> Unit = { },
		val onMedium: (ResponsiveGrid) -> Unit = { },
		val onLarge: (ResponsiveGrid) -> Unit = { }
) : GridPane() {

	// The triple's first, second and third values are the percentWidth for columns 0, 1 and 2.
	// Assigning a new triple triggers a rebuild of all column bindings.
	private val percentagesSmallHolder: ObjectProperty<Triple<Double, Double, Double>> = SimpleObjectProperty(this, "percentagesSmallHolder", Constants.GRID_PERCENTAGES_SMALL)
	val percentagesSmallProperty get() = percentagesSmallHolder
	var percentagesSmall: Triple<Double, Double, Double>
		get() = percentagesSmallHolder.value
		set(value) {
			percentagesSmallHolder.value = value
		}
	private val percentagesMediumHolder: ObjectProperty<Triple<Double, Double, Double>> = SimpleObjectProperty(this, "percentagesMediumHolder", Constants.GRID_PERCENTAGES_MEDIUM)
	val percentagesMediumProperty get() = percentagesMediumHolder
	var percentagesMedium: Triple<Double, Double, Double>
		get() = percentagesMediumHolder.value
		set(value) {
			percentagesMediumHolder.value = value
		}
	private val percentagesLargeHolder: ObjectProperty<Triple<Double, Double, Double>> = SimpleObjectProperty(this, "percentagesLargeHolder", Constants.GRID_PERCENTAGES_LARGE)
	val percentagesLargeProperty get() = percentagesLargeHolder
	var percentagesLarge: Triple<Double, Double, Double>
		get() = percentagesLargeHolder.value
		set(value) {
			percentagesLargeHolder.value = value
		}

	// first is the small/medium boundary and second the medium/large boundary. For example, with
	// (600.0, 1000.0), a width of 800 is medium (not below 600 but below 1000), and a width of
	// 1000 is large because the checks use strict less-than.
	private val smallMediumThresholdHolder: ObjectProperty<Pair<Double, Double>> = SimpleObjectProperty(this, "smallMediumThresholdHolder", Constants.GRID_THRESHOLDS)
	val smallMediumThresholdProperty get() = smallMediumThresholdHolder
	var smallMediumThreshold: Pair<Double, Double>
		get() = smallMediumThresholdHolder.value
		set(value) {
			smallMediumThresholdHolder.value = value
		}


	// Bound to the grid's maxWidth in init, so this is the way to cap the grid's width; setting
	// maxWidth directly while it is bound is rejected by JavaFX.
	private val contentMaxWidthHolder: DoubleProperty = SimpleDoubleProperty(this, "contentMaxWidthHolder", 1000.0)
	val contentMaxWidthProperty get() = contentMaxWidthHolder
	var contentMaxWidth: Double
		get() = contentMaxWidthHolder.value
		set(value) {
			contentMaxWidthHolder.value = value
		}

	// Only changes which percentages the medium band uses: the small triple instead of the medium
	// one. The width listener still calls onMedium in that band.
	private val isOverrideMediumToSmallHolder: BooleanProperty = SimpleBooleanProperty(this, "isOverrideMediumToSmallHolder", false)
	val isOverrideMediumToSmallProperty get() = isOverrideMediumToSmallHolder
	var isOverrideMediumToSmall: Boolean
		get() = isOverrideMediumToSmallHolder.value
		set(value) {
			isOverrideMediumToSmallHolder.value = value
		}

	// Ignores its arguments and reads the current width, which lets init call it directly with
	// nulls.
	private val gridWidthListener: ChangeListener<Number> = ChangeListener { _, _, _ ->
		if (this.width < smallMediumThresholdHolder.getValue().first) {
			onSmall.invoke(this)
		} else if (this.width < smallMediumThresholdHolder.getValue().second) {
			onMedium.invoke(this)
		} else {
			onLarge.invoke(this)
		}
	}

	init {
		GridPane.setHalignment(this, HPos.CENTER)
		alignment = Pos.TOP_CENTER
		padding = Insets(6.0, 0.0, 6.0, 0.0)
		// From here on, contentMaxWidth is the only way to change the maximum width.
		this.maxWidthProperty().bind(contentMaxWidthHolder)
		initColumnConstraints()

		// Width listener triggers callback functions whenever grid width crosses thresholds.
		gridWidthListener.changed(null, null, null)
		// The direct call above runs the callback once, with the width at construction time,
		// before this listener or the percentage listeners are attached.
		widthProperty().addListener(gridWidthListener)

		// Generic Change Listener triggers initColumnConstraints() whenever percentages holders or threshold changes.
		val percentagesChangeListener: ChangeListener<Triple<Double, Double, Double>> = ChangeListener { _, _, _ ->
			initColumnConstraints()
		}
		// The column bindings depend only on width and the override flag, so a new triple would
		// not be picked up until the bindings are rebuilt.
		percentagesSmallHolder.addListener(percentagesChangeListener)
		percentagesMediumHolder.addListener(percentagesChangeListener)
		percentagesLargeHolder.addListener(percentagesChangeListener)
		val thresholdChangeListener: ChangeListener<Pair<Double, Double>> = ChangeListener { _, _, _ ->
			initColumnConstraints()
		}
		// Same reason as for the percentages: new threshold values reach the column bindings only
		// through a rebuild, while the width listener reads them live.
		smallMediumThresholdHolder.addListener(thresholdChangeListener)
	}


	// Binds percentWidth for columns 0, 1 and 2, skipping any column for which
	// constraintsForColumn yields null. Each call unbinds first, so repeated calls leave one
	// binding per column.
	private fun initColumnConstraints() {

		//Constraints for Column 0
		constraintsForColumn(this, 0)?.let { columnConstraints ->
			columnConstraints.percentWidthProperty().unbind()
			// Re-evaluates when width or the override flag changes. For example, with thresholds
			// (600.0, 1000.0), a width of 700 and the override on, column 0 takes the small
			// triple's first value.
			columnConstraints.percentWidthProperty()
					.bind(
							Bindings.createDoubleBinding(
									Callable {
										if (width < smallMediumThresholdHolder.getValue().first) {
											percentagesSmallHolder.getValue().first
										} else if (width < smallMediumThresholdHolder.getValue().second) {
											// With the override on, the medium band reuses the
											// small distribution.
											if (isOverrideMediumToSmall) {
												percentagesSmallHolder.getValue().first
											} else {
												percentagesMediumHolder.getValue().first
											}
										} else {
											percentagesLargeHolder.getValue().first
										}
									},
									widthProperty(),
									isOverrideMediumToSmallProperty
							)
					)
			// Allows the column's content to grow to the column's computed width.
			columnConstraints.isFillWidth = true
			alignment = Pos.TOP_CENTER
		}

		//Constraints for Column 1
		constraintsForColumn(this, 1)?.let { columnConstraints ->
			columnConstraints.percentWidthProperty().unbind()
			// Same band logic as column 0, but it reads each triple's second value.
			columnConstraints.percentWidthProperty()
					.bind(
							Bindings.createDoubleBinding(
									Callable {
										if (width < smallMediumThresholdHolder.getValue().first) {
											percentagesSmallHolder.getValue().second
										} else if (width < smallMediumThresholdHolder.getValue().second) {
											if (isOverrideMediumToSmall) {
												percentagesSmallHolder.getValue().second
											} else {
												percentagesMediumHolder.getValue().second
											}
										} else {
											percentagesLargeHolder.getValue().second
										}
									},
									widthProperty(),
									isOverrideMediumToSmallProperty
							)
					)

			columnConstraints.isFillWidth = true
			alignment = Pos.TOP_CENTER
		}

		//Constraints for Column 2
		constraintsForColumn(this, 2)?.let { columnConstraints ->
			columnConstraints.percentWidthProperty().unbind()
			// Same band logic as column 0, but it reads each triple's third value.
			columnConstraints.percentWidthProperty()
					.bind(
							Bindings.createDoubleBinding(
									Callable {
										if (width < smallMediumThresholdHolder.getValue().first) {
											percentagesSmallHolder.getValue().third
										} else if (width < smallMediumThresholdHolder.getValue().second) {
											if (isOverrideMediumToSmall) {
												percentagesSmallHolder.getValue().third
											} else {
												percentagesMediumHolder.getValue().third
											}
										} else {
											percentagesLargeHolder.getValue().third
										}
									},
									widthProperty(),
									isOverrideMediumToSmallProperty
							)
					)

			columnConstraints.isFillWidth = true
			alignment = Pos.TOP_CENTER
		}

	}
}
