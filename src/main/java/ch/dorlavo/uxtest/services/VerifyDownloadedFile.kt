/*
 * Compares a downloaded file's SHA-256 with the hash given in the update info and answers UNKNOWN,
 * SUCCESS or FAILED.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.sha256
import ch.dorlavo.uxtest.model.UpdateCheckResult
import ch.dorlavo.uxtest.services.UpdateService.VerificationResult
import java.nio.file.Path
import org.apache.logging.log4j.Logger

internal suspend fun verifyDownloadedFileOn(updateCheckResult: UpdateCheckResult, downloadFilePath: Path, service: UpdateService, logger: Logger): VerificationResult {
    val expectedHashSHA256 = updateCheckResult.updateInfo?.filehashSHA256

    // With no expected hash there is nothing to compare, so the file is never hashed.
    if (expectedHashSHA256 == null)
        return VerificationResult.UNKNOWN

    // A hashing error is logged and turns into null. Null never equals the non-null expected hash,
    // so the result is FAILED.
    val effectiveDownloadHashSHA256 = try {
        sha256(downloadFilePath)
    } catch (e: Exception) {
        logger.error("Could not calculate SHA256 hash of downloaded file.", e)
        null
    }

    return if (expectedHashSHA256 == effectiveDownloadHashSHA256) {
        VerificationResult.SUCCESS
    } else {
        VerificationResult.FAILED
    }
}
