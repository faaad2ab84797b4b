/*
 * Keeps the import wizard's metadata page labels in step with the current locale. init registers a
 * locale listener and fills the labels once, dispose removes that listener, and each locale change
 * re-runs updateLanguage. Labels beyond the title and subtitle are filled only when model holds
 * metadata.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.res.translate
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class ImportMetadataController(
  private val ui: ImportMetadata
) : KoinComponent, Disposable {

  private val resource: Resource by inject()

  val ready = SimpleBooleanProperty(true)
  val trigger = SimpleBooleanProperty(false)

  /**
   * Assigning a new model does not refresh the labels by itself; updateLanguage must run
   * afterwards for the new metadata to show.
   */
  var model: ImportModel = ImportModel()

  fun init() {
    resource.localeProperty().addListener(languageListener)
    updateLanguage()
  }

  override fun dispose() {
    resource.localeProperty().removeListener(languageListener)
  }

  /**
   * Built at construction, so it exists before init adds it. It ignores the old and new locale and
   * simply re-reads every text.
   */
  private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

  fun updateLanguage() {
    ui.title.text = translate("wizard.import.metadata.title", resource)
    ui.subtitle.text = translate("wizard.import.metadata.subtitle", resource)

    model.metadata?.let { metadata ->
      ui.userId.text = translate("wizard.import.metadata.userId", resource).format(metadata.userId)
      // The version text takes two arguments, the app version and then its revision.
      ui.appVersion.text = translate("wizard.import.metadata.appVersion", resource).format(metadata.appVersion, metadata.appRevision)
      ui.performanceTitle.text = translate("wizard.export.info.performance.title", resource)
      // Without separate performance data, fall back to the series/test info of the metadata itself
      metadata.performance?.let { performance ->
        ui.performanceSeriesTestId.text = translate("wizard.import.metadata.seriesTestId", resource)
          .format(performance.seriesId, performance.testId)
        ui.performanceResultCount.text = translate("wizard.import.metadata.results", resource)
          .format(performance.numberOfResults)
      } ?: {
        // The trailing () calls this lambda at once, so these lines run only when performance is
        // null.
        ui.performanceSeriesTestId.text = translate("wizard.import.metadata.seriesTestId", resource)
          .format(metadata.seriesId, metadata.testId)
        ui.performanceResultCount.text = translate("wizard.import.metadata.results", resource)
          .format(metadata.numberOfResults)
      }()

      ui.bufferBloatTitle.text = translate("wizard.export.info.bufferBloat.title", resource)
      metadata.bufferBloat?.let { bufferBloat ->
        ui.bufferBloatTitle.isVisible = true
        // Reuses the series/test text, filled with the buffer-bloat series and measurement.
        ui.bufferBloatSeriesMeasurement.text = translate("wizard.import.metadata.seriesTestId", resource)
          .format(bufferBloat.series, bufferBloat.measurement)
        ui.bufferBloatResultCount.text = translate("wizard.import.metadata.results", resource)
          .format(bufferBloat.numberOfResults)
      } ?: {
        // Only the title is hidden here; the series and count labels are not rewritten.
        ui.bufferBloatTitle.isVisible = false
      }()

      // A null note clears the notes label to an empty string.
      ui.notes.text = metadata.note?.let { note ->
        translate("wizard.import.metadata.notes", resource).format(note)
      } ?: ""
    }
  }


}
