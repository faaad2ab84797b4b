/*
 * Holds the export page's notes, export path and the import model it received.
 */
package ch.dorlavo.uxtest.ui.export

import java.nio.file.Path

data class ExportModel(
    val notes: String? = null,
    val exportPath: Path? = null,
    var importModel: ImportModel? = null,
)
