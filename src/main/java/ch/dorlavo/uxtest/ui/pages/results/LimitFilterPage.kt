/*
 * Builds a filter page whose slider caps how many stored results of one measurement type are used.
 * The pane is built once and cached; later builds only rerun the update step, which reloads the
 * limit from the incoming filter. The update step counts stored results off the UI thread and
 * sizes the slider from that count. Each slider move rewrites limit and the chip label, and
 * getResult copies that limit into the filter.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.paddingTop
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.layout.VBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

internal class LimitFilterPage(
    private val filterFor: MeasurementType,
    filter: FilterParameters,
    target: FilterPage,
) : AbstractFilterPage(filter, target), KoinComponent {

    private val resource: Resource by inject()

    private var content: Node? = null

    /**
     * Rereads the filter's limit and refreshes the slider from a new result count; assigned in the
     * first build, so build must run before it is called.
     */
    private lateinit var update: () -> Unit

    override lateinit var otherActionTrigger: () -> Unit
        private set

    internal var limit: Int? = null

    private lateinit var results: Label

    internal lateinit var slider: Slider

    override fun build(): Node {
        // A repeated build returns the cached pane after refreshing it, so the slider is never
        // rebuilt.
        content?.let {
            update()
            return it
        }

        val pane = VBox(10.0)
        pane.paddingTop = 10.0

        pane.children += Label().apply {
            styleClass += "text-small"
            text = translate(KEY_HINT, resource).format(1000)
            wrapping(FXSize(430, max = 430))
        }
        pane.children += Label().apply {
            styleClass += "text-small"
            text = translate(KEY_HINT2, resource)
            wrapping(FXSize(430, max = 430))
        }

        slider = Slider().apply {
            min = 0.0
            // Fires only when the value really changes; a null value becomes a limit of 0.
            valueProperty().addListener { _, _, newValue ->
                limit = newValue?.toInt() ?: 0
                updateChipText(results)
            }
        }

        results = Label().apply {
            alignment = Pos.CENTER_RIGHT
        }
        updateChipText(results)
        results.wrapping()

        pane.children += slider
        pane.children += results

        // The limit is taken from the filter before the query, so getResult matches the filter
        // even while the count is still loading.
        update = {
            limit = filter.limit
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(pane.createLogger())) {
                // Disabling the slider keeps user moves from mixing with the value set once the
                // count arrives.
                slider.isDisable = true
                withContext(Dispatchers.Default) {
                    when (filterFor) {
                        MeasurementType.PERFORMANCE -> get<PerformanceDBService>().countResults(all = true)
                        MeasurementType.BUFFER_BLOAT -> get<BufferBloatDBService>().countResults(all = true)
                    }
                }?.let {
                    // The slider always offers at least 1000 entries
                    slider.max = if (it < 1_000) 1_000.0 else it.toDouble()
                    // The slider clamps this value to its max, and the listener then writes it
                    // back to limit; e.g. a limit of 5000 with 3000 results becomes 3000, and a
                    // null limit becomes 0.
                    slider.value = limit?.toDouble() ?: 0.0
                }
                slider.isDisable = false
            }
        }
        update()
        // The limit is set directly as well, because the listener does not fire if the slider
        // already sits at 1000.
        otherActionTrigger = {
            limit = 1_000
            slider.value = 1_000.0
        }
        content = pane
        return pane
    }

    /**
     * Only the limit changes; all other filter fields are copied as they are.
     */
    override fun getResult(): FilterParameters {
        return filter.copy(limit = limit)
    }

    private fun updateChipText(results: Label) {
        val text = translate(KEY_CHIP, resource)
        // A missing limit or one below 1 is shown as "all"
        val limit = limit.takeIf { it != null && it >= 1 } ?: translate(KEY_CHIP_ALL, resource)
        results.text = text.format(limit)
    }

    companion object {
        private const val KEY_CHIP = "results.filterDialog.limit.chip"

        private const val KEY_CHIP_ALL = "results.filterDialog.limit.chip.all"

        private const val KEY_HINT = "results.filterDialog.limit.hint"

        private const val KEY_HINT2 = "results.filterDialog.limit.hint2"
    }
}
