/*
 * Runs a filter dialog for measurement results. A root view lists the filter categories and shows
 * the selected filters as chips, and each category opens a sub-page that slides in over the root.
 * One mutable filter value is read when a page is built, replaced by the page's result on back,
 * and replaced by chip callbacks. Every chip refresh also counts matching results through the
 * database service for the dialog's measurement type. `init` attaches the locale listener and
 * fills the labels, `dispose` detaches the listener, OK passes the filter to `ui.onClose` and
 * cancel passes null.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import java.util.Locale
import javafx.animation.ParallelTransition
import javafx.animation.TranslateTransition
import javafx.beans.value.ChangeListener
import javafx.event.EventHandler
import javafx.scene.layout.Pane
import javafx.util.Duration
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class FilterDialogController(ui: FilterDialog) : UIController<FilterDialog>(ui), KoinComponent {
  private val resource: Resource by inject()

  private var currentPage: AbstractFilterPage? = null

  /**
   * This is the working copy, starting from the dialog's initial parameters, and `onOk` returns
   * whatever it holds at that moment.
   */
  private var filter = ui.initialFilterParameters

  private val languageListener = ChangeListener<Locale?> { _, _, _ -> updateLanguage() }

  /**
   * True while the root view is shown; each assignment sets the OK button's visibility, so OK is
   * hidden while a sub-page is open.
   */
  private var onRootPageObs by Delegates.observable(true) { _,_,v -> ui.ok.isVisible = v }

  @Suppress("UNUSED")
  fun onOk() = ui.onClose(ui, filter)

  @Suppress("UNUSED")
  fun onCancel() = ui.onClose(ui, null)

  @Suppress("UNUSED")
  fun onBack() {
    // On the root view, back behaves like cancel and closes with null.
    if(onRootPageObs) {
      onCancel()
      return
    }
    onRootPageObs = true

    ui.cardPane.title.text = resource.getSafeString("results.filterDialog.title")
    ui.otherAction.text = ""

    // Only going back commits a page's result into the filter; then the chips and count refresh
    // and the page slides out.
    currentPage?.also {
      filter = it.getResult()
      updateChips()
      toggle(it, false)
    }
    currentPage = null
  }

  @Suppress("UNUSED")
  fun onOtherAction() {
    // A page with no `otherActionTrigger` ignores the button, and pages flagged false in `show`
    // get a blank button label.
    currentPage?.otherActionTrigger?.invoke()
  }

  @Suppress("UNUSED")
  fun showSeries() = show(FilterPage.SERIES)

  @Suppress("UNUSED")
  fun showTimeRange() = show(FilterPage.TIME_RANGE)

  @Suppress("UNUSED")
  fun showConnection() = show(FilterPage.CONNECTION)

  @Suppress("UNUSED")
  fun showResult() = show(FilterPage.SUCCESS)

  @Suppress("UNUSED")
  fun showTls() = show(FilterPage.SECURE)

  @Suppress("UNUSED")
  fun showLimit() = show(FilterPage.LIMIT)

  @Suppress("UNUSED")
  fun showReferenceSystem() = show(FilterPage.REFERENCE_SYSTEM)

  @Suppress("UNUSED")
  fun showIpAddressType() = show(FilterPage.IP_ADDRESS_TYPE)

  private fun show(page: FilterPage) {
    // The page is built from the current filter, so it starts from edits already committed by
    // earlier pages or chip removals.
    val abstractPage = page.getUI(ui.filterFor, filter)
    toggle(abstractPage)
    currentPage = abstractPage
    onRootPageObs = false

    // The id selects resource keys, and the flag says whether an extra action label exists; for
    // example, LIMIT reads "results.filterDialog.limit.title" plus
    // "results.filterDialog.limit.otherAction".
    val (id, action) = when(page) {
      FilterPage.SERIES           -> "series"          to true
      FilterPage.TIME_RANGE       -> "timeRange"       to false
      FilterPage.CONNECTION       -> "connection"      to true
      FilterPage.SUCCESS          -> "result"          to false
      FilterPage.SECURE           -> "tls"             to false
      FilterPage.REFERENCE_SYSTEM -> "referenceSystem" to true
      FilterPage.IP_ADDRESS_TYPE  -> "ipAddressType"   to true
      FilterPage.LIMIT            -> "limit"           to true
    }
    ui.cardPane.title.text = resource.getSafeString("results.filterDialog.$id.title")
    ui.otherAction.text = if(action) resource.getSafeString("results.filterDialog.$id.otherAction") else ""
  }

  fun init() {
    resource.localeProperty().addListener(languageListener)
    updateLanguage()

    // The assignment runs the observer, so the OK button's visibility is set when the dialog
    // opens.
    onRootPageObs = true

    updateChips()
  }

  override fun dispose() {
    resource.localeProperty().removeListener(languageListener)
  }

  private fun updateChips() {
    ui.selectedFlow.children.setAll(
      ChipBuilder.getChips(filter) {
        filter = it
        updateChips()
      }
    )
    countResults()
  }

  private fun updateLanguage() {
    ui.cardPane.title.text = resource.getSafeString("results.filterDialog.title")
    ui.series.text = resource.getSafeString("results.filterDialog.series")
    ui.timeRange.text = resource.getSafeString("results.filterDialog.timeRange")
    ui.connection.text = resource.getSafeString("results.filterDialog.connection")
    ui.result.text = resource.getSafeString("results.filterDialog.result")
    ui.tls.text = resource.getSafeString("results.filterDialog.tls")
    ui.referenceSystem.text = resource.getSafeString("results.filterDialog.referenceSystem")
    ui.ipAddressType.text = resource.getSafeString("results.filterDialog.ipAddressType")
    ui.limit.text = resource.getSafeString("results.filterDialog.limit")
    ui.removalHint.text = resource.getSafeString("results.filterDialog.removalHint")
    ui.ok.text = resource.getSafeString("results.filterDialog.apply")
  }

  // Slides the root content out and the page in (show) or back again; the page is removed once hidden.
  private fun toggle(page: AbstractFilterPage, show: Boolean = true) {
    val node = page.build()
    node.apply {
      // Pane pages get their max width bound to the stack width, so they follow later resizes.
      if(this is Pane) this.maxWidthProperty().bind(this@FilterDialogController.ui.contentStack.widthProperty())
      else this.maxWidth(this@FilterDialogController.ui.contentStack.width)
      if(show) this@FilterDialogController.ui.contentStack.children += this
    }
    ParallelTransition(
      TranslateTransition(Duration(250.0), ui.contentStack.children[0]).apply {
        fromX = if(show) 0.0 else -(ui.contentStack.children[0] as Pane).width
        this.toX   = if(show) -(ui.contentStack.children[0] as Pane).width else 0.0
        cycleCount = 1
        isAutoReverse = false
      },
      TranslateTransition(Duration(250.0), node).apply {
        fromX = if(show) (ui.contentStack.children[0] as Pane).width else 0.0
        toX   = if(show) 0.0 else (ui.contentStack.children[0] as Pane).width
        cycleCount = 1
        isAutoReverse = false
      }
    ).apply {
      // The page is removed only after the slide-out finishes, so it stays visible during the
      // animation.
      onFinished = EventHandler {
        if(!show) {
          this@FilterDialogController.ui.contentStack.children.remove(node)
        }
      }
      playFromStart()
    }
  }

  private fun countResults() {
    // This runs on the JavaFx dispatcher, so the label is updated on the FX thread, and each
    // refresh launches its own coroutine.
    CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
      val (includeFilter, noFilter) = when(ui.filterFor) {
        MeasurementType.PERFORMANCE -> {
          val performanceDBService = get<PerformanceDBService>()
          // The pair holds the count for the current filter and the count from the call with a
          // null filter and true.
          performanceDBService.countResults(filter) to performanceDBService.countResults(null, true)
        }
        MeasurementType.BUFFER_BLOAT -> {
          val bufferBloatDBService = get<BufferBloatDBService>()
          bufferBloatDBService.countResults(filter) to bufferBloatDBService.countResults(null, true)
        }
      }

      // The shown count never exceeds the configured limit
      val withIncludes = filter.limit?.let {
        // A null count compares as 0; with a limit of 100, a count of 250 shows 100 and a count of
        // 80 shows 80.
        if((includeFilter ?: 0) > it) it.toLong() else includeFilter
      } ?: includeFilter

      // When the filtered count equals the other count, the single-argument key
      // "results.count.format" is used; otherwise "results.count.filter.format" gets both numbers.
      val args = if(withIncludes == noFilter) arrayOf(withIncludes) else arrayOf(withIncludes, noFilter)
      ui.count.text = resource.getSafeString("results.count.${if(withIncludes == noFilter) "" else "filter."}format").format(*args)
    }
  }
}
