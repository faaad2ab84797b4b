package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.uxtest.services.ExportMetadata
import ch.dorlavo.uxtest.services.ImportStrategy
import java.nio.file.Path

/**
 * This data object represents the current state of the import wizard
 */
data class ImportModel(
  val importSource: Path? = null,
  val validFile: Boolean? = null,
  val hasMetadata: Boolean? = null,
  val validMetadata: Boolean? = null,
  val hasAllDatabases: Boolean? = null,
  val validDatabases: Boolean? = null,

  val metadata: ExportMetadata? = null,

  val dataExported: Boolean = false,

  val importStrategy: ImportStrategy? = null,
  val dryRun: Boolean = false,
)
