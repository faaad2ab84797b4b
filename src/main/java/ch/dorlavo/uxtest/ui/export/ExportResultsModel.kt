/*
 * Immutable export settings: an optional measurement type, flags for CSV, JSON and flat JSON
 * output, and a target directory.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.uxtest.measurement.MeasurementType
import java.nio.file.Path

data class ExportResultsModel(
    val measurementType: MeasurementType? = null,

    val csv: Boolean = false,
    val json: Boolean = false,
    val flatJson: Boolean = false,

    val targetDirectory: Path? = null,
)
