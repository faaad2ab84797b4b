/*
 * Finds the Java platform modules needed by the JAR files in a directory, and optionally by a
 * class file or directory, by running the JDK's jdeps tool on each and merging the module names it
 * prints. main parses Config and exits with status 1 on unusable settings. It filters the
 * directory's entries through shouldProcessFile, and for each accepted file or class path it
 * builds a jdeps command with buildCommand and parses the result with detectModules. All results
 * go into one shared set. When logging is off, the only output is the sorted list of modules on
 * stdout.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.util.handleProcessWithExitCode
import ch.dorlavo.library.desktop.core.util.namedLogger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

private val logger by lazy { namedLogger("ch.dorlavo.uxtest.JDepsHelper") }
private val javaHome by lazy { System.getProperty("java.home") }

fun main(args: Array<String>) {
  val config = Config.parseArguments(args)

  // Skipping JARs with no class path given would leave nothing to scan, so the run stops here.
  if (config.ignoreJars && config.classFileOrDir == null)
    exitProcess(1)

  if (config.libsPath.isEmpty())
    exitProcess(1)

  // jdeps only takes multi-release versions of 9 or higher, so lower values end the run with
  // status 1.
  if (config.multiReleaseVersion < 9) // do we support older Java versions?
    exitProcess(1)

  if (config.doLog)
    logger.info("JAR File Java Module detector")

  if (config.doLog)
    logger.info(
        """Configuration:
        |logging = obviously enabled
        |noJars = ${config.ignoreJars}
        |libsPath = ${config.libsPath}
        |filterFiles = ${config.filterFiles.joinToString(", ")}
        |multiReleaseVersion = ${config.multiReleaseVersion}${
          config.classFileOrDir?.let {
            "\nclassFileOrDir = $it"
          } ?: ""
        }
    """.trimMargin()
    )

  // A set removes duplicates, so two JARs that both report java.sql contribute it once.
  val modules = mutableSetOf<String>()

  if (!config.ignoreJars) {
    // Files.list is not recursive, so only the direct entries of libsPath are checked.
    Files.list(Path.of(config.libsPath))
        .filter { p -> shouldProcessFile(config, p) }
        .forEach { p -> processJar(config, modules, p) }
  }

  // The class file or directory is scanned after the JARs, and its modules join the same set.
  config.classFileOrDir?.let {
    if (config.doLog)
      logger.info("Process class(es) in ${if (Files.isDirectory(it)) "directory" else "file"} $it")

    val command = buildCommand(it, config.multiReleaseVersion)
    val fileModules = detectModules(command, config.doLog)
    modules.addAll(fileModules)
  }

  if (config.doLog)
    logger.info("Detected the following Java modules: ${modules.sorted().joinToString(", ")}")
  else
    if (modules.isNotEmpty()) println(modules.sorted().joinToString(","))
}

/**
 * -q suppresses warnings and --print-module-deps makes jdeps print one comma-separated line of
 * modules; the path is made absolute first.
 */
private fun buildCommand(path: Path, multiReleaseVersion: Int = 11): String {
  val absolute = path.toAbsolutePath()
  return "$javaHome/bin/jdeps " +
      "-q " +
      "--multi-release $multiReleaseVersion " +
      "--ignore-missing-deps " +
      "--print-module-deps $absolute"
}

/**
 * Returns an empty set on a non-zero exit code, on empty output or on more than one output line; a
 * single line such as "java.base,java.sql" yields {java.base, java.sql}.
 */
private fun detectModules(command: String, doLog: Boolean): Set<String> {
  val (exitValue, output, errors) = handleProcessWithExitCode(arrayOf(command))
  val result = mutableSetOf<String>()

  if (exitValue != 0) {
    if (doLog) logger.error("jdeps failed with exit code $exitValue${if (errors.isNotEmpty()) "\n${errors.joinToString("\n")}" else ""}")
    return emptySet()
  }

  if (output.size == 1) {
    output.forEach {
      if (it.isNotEmpty()) {
        val modules = it.split(",").toList()
        if (doLog) logger.info("Detected modules for the JAR file: ${modules.joinToString(", ")}")
        result.addAll(modules)
      }
    }
  } else
    if (doLog) logger.warn(
        """Can't detect Java modules when jdeps returns multiple lines:
                |${output.joinToString("\n")}
            """.trimMargin()
    )

  return result
}

private fun shouldProcessFile(config: Config, p: Path): Boolean {
  val fn = p.fileName.toString()

  // The suffix check is case-sensitive, so "LIB.JAR" is skipped.
  if (!fn.endsWith(".jar")) {
    if (config.doLog) logger.info("Ignoring non-JAR file $p")
    return false
  } else {
    // A JAR is dropped if its name contains any filter string; for example, the filter "test"
    // drops "foo-test.jar", and an empty filter list keeps every JAR.
    val result = config.filterFiles.none { fn.contains(it) }

    if (!result && config.doLog)
      logger.info("Ignoring JAR file $p")

    return result
  }

}

private fun processJar(config: Config, modules: MutableSet<String>, path: Path) {
  if (config.doLog) logger.info("Process JAR file $path")
  // jdeps --multi-release $VERSION --ignore-missing-deps --print-module-deps $JAR
  val command = buildCommand(path, config.multiReleaseVersion)

  val fileModules = detectModules(command, config.doLog)
  modules.addAll(fileModules)
}
