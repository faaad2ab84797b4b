/*
 * Lets the user limit results to a date range with an on/off toggle and a date range picker, then
 * turns that choice back into filter parameters. build() creates the controls once and caches
 * them; later calls only rerun the update closure, which reloads the picker and toggle from the
 * filter. getResult() reads the controls, so it needs build() to have run first.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.uxtest.fx.buildCheckBoxToggle
import ch.dorlavo.uxtest.res.translate
import com.dlsc.gemsfx.daterange.DateRange
import com.dlsc.gemsfx.daterange.DateRangePicker
import java.time.LocalTime
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.ToggleButton
import javafx.scene.layout.VBox
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class TimeRangeFilterPage(
    filter: FilterParameters, target: FilterPage): AbstractFilterPage(filter, target), KoinComponent {

    private val resource: Resource by inject()

    /**
     * Cached page content; null until the first build() call.
     */
    private var content: Node? = null

    /**
     * Set inside build(), so calling it earlier throws.
     */
    private lateinit var update: () -> Unit

    private lateinit var cbDateRange: ToggleButton

    private lateinit var picker: DateRangePicker

    override fun build(): Node {
        // Already built: only refresh the controls from the current filter
        if (content != null) {
            update()
            return content!!
        }

        val box = VBox(10.0)
        box.setPaddingTop(10.0)

        val prefix = "results.filterDialog.timeRange"

        cbDateRange = buildCheckBoxToggle(Theming.getMaterialHeader700(),false,"h700").also {
            box.children += it
            it.textProperty().bind(resource.getBinding("$prefix.use"))
        }

        picker = DateRangePicker().apply {
            isSmall = false
            this.dateRangeView.presets.setAll(*FilterDateRangePresets.ALL)
            this.dateRangeView.orientation = Orientation.VERTICAL
            this.dateRangeView.applyTextProperty().bind(resource.getBinding("dialog.button.apply"))
            this.dateRangeView.cancelTextProperty().bind(resource.getBinding("dialog.button.cancel"))
            this.dateRangeView.presetTitleProperty().bind(resource.getBinding("$prefix.quick"))
            this.dateRangeView.toTextProperty().bind(resource.getBinding("$prefix.to"))
            this.customRangeTextProperty().bind(resource.getBinding("$prefix.custom"))
            // The picker can only be used while the toggle is selected.
            this.disableProperty().bind(cbDateRange.selectedProperty().not())
        }.also {
            box.children += it
        }

        update = {
            val customText = translate("$prefix.custom", resource)
            picker.value = null
            picker.value = when {
                // With only one bound set, the picker gets a one-day range on that bound's date;
                // with neither set, it defaults to the today preset.
                filter.from != null && filter.to != null -> DateRange(customText, filter.from!!.toLocalDate(), filter.to!!.toLocalDate())
                filter.from != null -> DateRange(customText, filter.from!!.toLocalDate())
                filter.to != null -> DateRange(customText, filter.to!!.toLocalDate())
                else -> FilterDateRangePresets.TODAY.dateRangeSupplier.get()
            }
            if (filter.from != null || filter.to != null) {
                cbDateRange.isSelected = true
            }
        }

        update()

        content = box

        return box
    }

    override fun getResult(): FilterParameters {
        // The picked days are widened to whole days: a pick from day 1 to day 3 gives a start of
        // day 1 at LocalTime.MIN and an end of day 3 at LocalTime.MAX.
        if (cbDateRange.isSelected) {
            return filter.copy(
                from = picker.value.startDate?.atTime(LocalTime.MIN),
                to = picker.value.endDate?.atTime(LocalTime.MAX)
            )
        }

        // Toggle off clears both bounds and copies every other field.
        return filter.copy(
            from = null,
            to = null
        )
    }
}
