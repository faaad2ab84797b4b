/*
 * Builds run options from key=value arguments: a known key with a non-empty value overwrites its
 * default, unknown arguments are skipped, and a repeated key overwrites, except filter, which
 * accumulates.
 */
package ch.dorlavo.uxtest

import java.nio.file.Files
import java.nio.file.Path

internal data class Config(
  var doLog: Boolean = true,
  var ignoreJars: Boolean = false,
  var libsPath: String = "./target/libs",
  val filterFiles: MutableSet<String> = mutableSetOf("kotlin-test", "koin-test"),
  var multiReleaseVersion: Int = 11,
  var classFileOrDir: Path? = null,
) {
  companion object {
    fun parseArguments(args: Array<String>): Config {
      val config = Config()
      for (arg in args) {
        if (arg.startsWith("doLog=")) {
          // Only the text between the first and second '=' is read, so "libs=a=b" yields "a".
          arg.split("=")[1].let {
            if (it.isNotEmpty())
              // Value "1" or "true" in any case gives true; any other text, such as "yes", gives
              // false.
              config.doLog = if (it == "1") true else it.lowercase() == "true"
          }
        }
        if (arg.startsWith("noJars=")) {
          arg.split("=")[1].let {
            if (it.isNotEmpty())
              config.ignoreJars = if (it == "1") true else it.lowercase() == "true"
          }
        }
        if (arg.startsWith("libs=")) {
          arg.split("=")[1].let {
            if (it.isNotEmpty()) {
              config.libsPath = it
            }
          }
        }
        if (arg.startsWith("filter=")) {
          arg.split("=")[1].let {
            if (it.isNotEmpty()) {
              // Entries are added to the two defaults, never replacing them, so "filter=a,b"
              // leaves four entries.
              it.split(",").forEach { f -> config.filterFiles.add(f) }
            }
          }
        }
        if (arg.startsWith("multiRelease=")) {
          arg.split("=")[1].let {
            if (it.isNotEmpty()) {
              // A non-numeric value such as "x" keeps the previous number.
              it.toIntOrNull()?.let { n -> config.multiReleaseVersion = n }
            }
          }
        }
        if (arg.startsWith("classes=")) {
          arg.split("=")[1].let {
            if (it.isNotEmpty()) {
              val file = Path.of(it)
              // A path that is neither an existing file nor a directory is dropped, keeping the
              // previous value.
              if (Files.isDirectory(file) || Files.isRegularFile(file)) {
                config.classFileOrDir = file
              }
            }
          }
        }
      }
      return config
    }
  }
}
