/*
 * Turns command-line options into a properties-style version info file for an update. main passes
 * the arguments to parseArguments, which checks each value as it reads it and fills a
 * VersionInfoConfig. While parsing, it hashes any input file, Base64-encodes any changelog files,
 * and exits with status 1 on the first bad option. Only after every option is read does main check
 * the required fields; generatePropertyFile then writes the config as key=value lines.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.util.sha256
import io.github.z4kn4fein.semver.Version
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Base64
import kotlin.system.exitProcess

/**
 * Changelog files must match changelog_<language>.html; the text between prefix and suffix becomes
 * the language key, so changelog_de.html yields de.
 */
private const val CHANGELOG_FILE_PREFIX = "changelog_"
private const val CHANGELOG_FILE_SUFFIX = ".html"

/**
 * Main function that parses command line arguments and generates the version info file.
 */
fun main(args: Array<String>) {
    // Parsing may end the process itself, and by the time the required-field check below runs it
    // has already hashed any input file and read any changelogs.
    val config = parseArguments(args)
    
    // Validate required parameters
    if (!config.hasRequiredFields()) {
        printUsage()
        // Status 1 marks missing required fields, while -h or --help ends with status 0 from
        // inside parsing.
        exitProcess(1)
    }
    
    // Generate and write the property file
    generatePropertyFile(config)
    // Reached only if writing did not throw; an I/O error while writing ends main with an
    // exception instead of this message.
    println("Version info file generated successfully: ${config.outputFile}")
}

/**
 * Parses command line arguments and populates a VersionInfoConfig object.
 */
private fun parseArguments(args: Array<String>): VersionInfoConfig {
    val config = VersionInfoConfig()
    // Each branch either advances i (by 2 for options with a value, by 1 for -c) or exits, so the
    // loop always ends. A repeated option overwrites its earlier value, except that each
    // --changelog-dir adds its entries without clearing earlier ones.
    var i = 0
    
    while (i < args.size) {
        when (args[i]) {
            "-v", "--version" -> {
                // The i + 1 check stops a trailing option from reading past the array; the next
                // argument is taken as the value even if it starts with a dash.
                if (i + 1 < args.size) {
                    try {
                        // The parsed Version only validates the text; the raw string is what gets
                        // stored and later written, exactly as given.
                        Version.parse(args[i + 1])
                        config.version = args[i + 1]
                    } catch (e: Exception) {
                        println("Error: Invalid semantic version: ${args[i + 1]}")
                        exitProcess(1)
                    }
                    i += 2
                } else {
                    println("Error: Missing value for version")
                    exitProcess(1)
                }
            }
            "-d", "--release-date" -> {
                if (i + 1 < args.size) {
                    try {
                        // ISO_LOCAL_DATE accepts 2023-05-15 but rejects 2023-5-15 or 2023-02-30,
                        // and the original text is kept rather than a reformatted date.
                        LocalDate.parse(args[i + 1], DateTimeFormatter.ISO_LOCAL_DATE)
                        config.releaseDate = args[i + 1]
                    } catch (e: DateTimeParseException) {
                        println("Error: Invalid date format. Use yyyy-MM-dd")
                        exitProcess(1)
                    }
                    i += 2
                } else {
                    println("Error: Missing value for release date")
                    exitProcess(1)
                }
            }
            "-f", "--filename" -> {
                if (i + 1 < args.size) {
                    config.filename = args[i + 1]
                    i += 2
                } else {
                    println("Error: Missing value for filename")
                    exitProcess(1)
                }
            }
            "--input-file" -> {
                if (i + 1 < args.size) {
                    val inputFile = File(args[i + 1])
                    // A directory passes exists() but fails isFile, so only a regular file gets
                    // hashed here.
                    if (inputFile.exists() && inputFile.isFile) {
                        config.inputFile = args[i + 1]
                        // Calculate SHA256 hash from the file
                        config.filehashSHA256 = sha256(Paths.get(args[i + 1]))
                    } else {
                        println("Error: Input file does not exist: ${args[i + 1]}")
                        exitProcess(1)
                    }
                    i += 2
                } else {
                    println("Error: Missing value for input file")
                    exitProcess(1)
                }
            }
            "--file-hash" -> {
                if (i + 1 < args.size) {
                    // Overrides any hash calculated by an earlier --input-file
                    config.filehashSHA256 = args[i + 1]
                    i += 2
                } else {
                    println("Error: Missing value for file hash")
                    exitProcess(1)
                }
            }
            "--changelog-dir" -> {
                if (i + 1 < args.size) {
                    val changelogDir = File(args[i + 1])
                    if (changelogDir.exists() && changelogDir.isDirectory) {
                        config.changelogDir = args[i + 1]
                        // Changelogs are read at this point in parsing, so the config already
                        // holds the encoded content when generatePropertyFile runs.
                        processChangelogDirectory(config)
                    } else {
                        println("Error: Changelog directory does not exist: ${args[i + 1]}")
                        exitProcess(1)
                    }
                    i += 2
                } else {
                    println("Error: Missing value for changelog directory")
                    exitProcess(1)
                }
            }
            "-c", "--critical" -> {
                // This flag takes no value, so only one position is advanced.
                config.critical = true
                i++
            }
            "--critical-versions" -> {
                if (i + 1 < args.size) {
                    // Every item yields one Version, so the written list has as many entries as
                    // the argument has comma-separated items.
                    config.criticalVersion = parseVersionList(args[i + 1])
                    i += 2
                } else {
                    println("Error: Missing value for critical versions")
                    exitProcess(1)
                }
            }
            "--not-supported-versions" -> {
                if (i + 1 < args.size) {
                    config.notSupportedVersion = parseVersionList(args[i + 1])
                    i += 2
                } else {
                    println("Error: Missing value for not supported versions")
                    exitProcess(1)
                }
            }
            "--not-supported-platforms" -> {
                if (i + 1 < args.size) {
                    // Items are split on commas and trimmed, so "win, mac" becomes [win, mac];
                    // "a,,b" keeps an empty middle item, and an empty argument gives a one-element
                    // list that still counts as non-empty when writing.
                    config.notSupportedPlatform = args[i + 1].split(",").map { it.trim() }
                    i += 2
                } else {
                    println("Error: Missing value for not supported platforms")
                    exitProcess(1)
                }
            }
            "-n", "--name" -> {
                if (i + 1 < args.size) {
                    config.name = args[i + 1]
                    i += 2
                } else {
                    println("Error: Missing value for name")
                    exitProcess(1)
                }
            }
            "-o", "--output" -> {
                if (i + 1 < args.size) {
                    config.outputFile = args[i + 1]
                    i += 2
                } else {
                    println("Error: Missing value for output file")
                    exitProcess(1)
                }
            }
            "-h", "--help" -> {
                // Help exits as soon as it is reached, so options after it are never checked,
                // while options before it have already been processed.
                printUsage()
                exitProcess(0)
            }
            else -> {
                // Any unmatched argument, including a stray extra value, ends parsing with status
                // 1.
                println("Unknown option: ${args[i]}")
                printUsage()
                exitProcess(1)
            }
        }
    }
    
    return config
}

/**
 * Processes the changelog directory and adds all changelog files to the configuration.
 */
private fun processChangelogDirectory(config: VersionInfoConfig) {
    // Returns without effect when no directory is set; listFiles gives null when the path cannot
    // be listed, which also returns quietly.
    val changelogDir = File(config.changelogDir ?: return)
    val changelogFiles = changelogDir.listFiles { file ->
        file.isFile && file.name.startsWith(CHANGELOG_FILE_PREFIX) && file.name.endsWith(CHANGELOG_FILE_SUFFIX)
    } ?: return
    
    println("Found ${changelogFiles.size} changelog files")
    
    changelogFiles.forEach { file ->
        try {
            // Extract language from filename (changelog_<language>.html)
            val language = file.name.removePrefix(CHANGELOG_FILE_PREFIX).removeSuffix(CHANGELOG_FILE_SUFFIX)
            // A file named exactly changelog_.html gives an empty language and is skipped without
            // a warning.
            if (language.isNotEmpty()) {
                // Read the file content as bytes
                val content = Files.readAllBytes(file.toPath())
                // Encode the file content to base64
                val base64Content = Base64.getEncoder().encodeToString(content)
                // Base64 keeps the HTML, including its newlines and = signs, on a single
                // properties line; every three bytes become four characters, so a 300-byte file
                // yields 400 characters.
                config.changelog[language] = base64Content
                println("Processed changelog for language: $language")
            }
        } catch (e: Exception) {
            // A failure on one file is only reported, so the other languages are still stored and
            // the tool continues.
            println("Warning: Failed to process changelog file ${file.name}: ${e.message}")
        }
    }
}

/**
 * Parses a comma-separated list of version strings into a list of Version objects.
 */
private fun parseVersionList(versionString: String): List<Version> {
    // Each item is trimmed and parsed, so " 1.0.0, 2.1.0" gives two Versions; an item that fails
    // is reported and becomes 0.0.0, and an empty argument likewise yields a single 0.0.0.
    return versionString.split(",").map { versionStr ->
        try {
            Version.parse(versionStr.trim())
        } catch (e: Exception) {
            println("Warning: Invalid version format in list: $versionStr")
            // Return a default version in case of error
            Version.parse("0.0.0")
        }
    }
}

/**
 * Generates a property file with the update information.
 */
private fun generatePropertyFile(config: VersionInfoConfig) {
    // Lines are appended as key=value with no escaping; the five required keys are always written,
    // in this order, before any optional ones.
    val properties = StringBuilder()
    
    // Write required properties
    properties.appendLine("version=${config.version}")
    properties.appendLine("releaseDate=${config.releaseDate}")
    properties.appendLine("filename=${config.filename}")
    properties.appendLine("filehashSHA256=${config.filehashSHA256}")
    // critical is written unconditionally, unlike the lists and name below, which appear only when
    // set.
    properties.appendLine("critical=${config.critical}")
    
    // Write optional properties if they exist
    if (config.criticalVersion.isNotEmpty()) {
        // Versions are written in their string form joined by commas with no spaces, the same
        // shape that parseVersionList reads.
        properties.appendLine("criticalVersion=${config.criticalVersion.joinToString(",")}")
    }
    
    if (config.notSupportedVersion.isNotEmpty()) {
        properties.appendLine("notSupportedVersion=${config.notSupportedVersion.joinToString(",")}")
    }
    
    if (config.notSupportedPlatform.isNotEmpty()) {
        properties.appendLine("notSupportedPlatform=${config.notSupportedPlatform.joinToString(",")}")
    }
    
    if (config.name != null) {
        properties.appendLine("name=${config.name}")
    }
    
    // Write changelog entries if they exist
    config.changelog.forEach { (language, changelog) ->
        // Changelog is already Base64 encoded by processChangelogDirectory
        properties.appendLine("changelog.$language=${changelog}")
    }
    
    // Write to file
    File(config.outputFile).writeText(properties.toString())
}

/**
 * Prints usage information for the command line tool.
 */
private fun printUsage() {
    // The raw string is stripped of its common indentation by trimIndent, so the help text prints
    // flush left as laid out here.
    println("""
Version Info File Generator - Creates a property file containing update information

Usage: VersionInfoBuilder [options]

Required options:
  -v, --version <version>        Semantic version string (required)
  -d, --release-date <date>      Release date in format yyyy-MM-dd (required)
  -f, --filename <filename>      Name of the file/installer (required)
  --input-file < file>            Input file to calculate SHA256 hash from
                                (alternatively, use --file-hash)
  --file-hash <hash>             SHA256 hash of the file
                                (not needed if --input-file is specified)

Optional options:
  -o, --output < file>            Output property file (default: version.info)
  -c, --critical                 Mark update as critical (default: false)
  --critical-versions <versions> Comma-separated list of versions this update is critical for
  --not-supported-versions <v>   Comma-separated list of no longer supported versions
  --not-supported-platforms <p>  Comma-separated list of no longer supported platforms
  -n, --name <name>              Name of this version
  --changelog-dir <dir>          Directory containing changelog HTML files
                                (files must be named changelog_<language>.html) 
  -h, --help                     Show this help message

Examples:
  VersionInfoBuilder --version 1.2.3 --release-date 2023-05-15 --filename app-1.2.3.exe --input-file app-1.2.3.exe --changelog-dir ./changelogs
  VersionInfoBuilder -v 2.0.0 -d 2023-05-15 -f app-2.0.0.exe --file-hash abcdef1234567890 -c --name "Major Release" --changelog-dir ./changelogs
    """.trimIndent())
}
