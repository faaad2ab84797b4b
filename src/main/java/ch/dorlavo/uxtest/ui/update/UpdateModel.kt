/*
 * Holds an optional target directory and SHA-256 verification result.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.uxtest.services.UpdateService
import java.nio.file.Path

data class UpdateModel(
    val targetDirectory: Path? = null,
    val sha256Matches: UpdateService.VerificationResult? = null
)
