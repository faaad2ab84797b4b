/*
 * Immutable value pairing the running build's version with an offered release, carrying its file
 * name, SHA-256 hash, changelog, download paths and target-platform flags.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.util.OS
import io.github.z4kn4fein.semver.Version
import java.time.LocalDate

/**
 * Only currentVersion, version, filename and filehashSHA256 must be passed; all other fields
 * default to null, false, empty or OS.UNKNOWN.
 */
data class UpdateInfo(
    val currentVersion: Version,
    val currentVersionReleaseDate: LocalDate? = null,

    val version: Version,
    val critical: Boolean = false,
    val criticalVersion: List<Version> = emptyList(),
    val notSupportedVersion: List<Version> = emptyList(),
    val notSupportedPlatform: List<String> = emptyList(),
    val name: String? = null,
    val releaseDate: LocalDate? = null,

    val filename: String,
    val filehashSHA256: String,
    val changelog: Map<String, String> = emptyMap(),

    val downloadBasePath: String? = null,
    val altDownloadBasePath: String? = null,

    val os: OS = OS.UNKNOWN,
    val isWindowsMsi: Boolean = false,
    val isLinuxAppImage: Boolean = false
)
