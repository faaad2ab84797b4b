package ch.dorlavo.uxtest

import io.github.z4kn4fein.semver.Version

/**
 * Configures the generated `version.info` descriptor file.
 *
 * Required properties are `version`, `releaseDate`, `filename`, and `filehashSHA256`.
 */
internal data class VersionInfoConfig(
    /**
     * Name of the generated version descriptor.
     */
    var outputFile: String = "version.info",

    /**
     * Semantic version string for the new build, e.g. `1.2.0`.
     */
    var version: String? = null,

    /**
     * Whether the release is considered critical.
     */
    var critical: Boolean = false,

    /**
     * List of current critical versions (optional).
     */
    var criticalVersion: List<Version> = emptyList(),

    /**
     * List of versions that are no longer supported (optional).
     */
    var notSupportedVersion: List<Version> = emptyList(),

    /**
     * List of platforms that are not supported (optional).
     */
    var notSupportedPlatform: List<String> = emptyList(),

    /**
     * Display label of the artefact (optional).
     */
    var name: String? = null,

    /**
     * Release date of the build.
     */
    var releaseDate: String? = null,

    /**
     * File name of the artefact.
     */
    var filename: String? = null,

    /**
     * SHA-256 checksum of the artefact.
     */
    var filehashSHA256: String? = null,

    /**
     * Optional explicit input file path.
     */
    var inputFile: String? = null,

    /**
     * Optional custom directory containing changelog files.
     */
    var changelogDir: String? = null,

    /**
     * Changelog entries keyed by language and region (e.g. `en-US`) or by locale alias (`default`).
     */
    val changelog: MutableMap<String, String> = mutableMapOf(),

    )
{
    /** Returns whether all required fields have been populated. */
    fun hasRequiredFields(): Boolean =
        !version.isNullOrBlank() &&
                !releaseDate.isNullOrBlank() &&
                !filename.isNullOrBlank() &&
                !filehashSHA256.isNullOrBlank()
}
