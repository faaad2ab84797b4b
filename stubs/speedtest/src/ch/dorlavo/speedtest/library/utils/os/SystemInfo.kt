// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

import java.io.File
import java.util.Optional

/**
 * The operating system as far as it was collected: [detailed] when the system's tools were asked too.
 * [classifiedOsName] is windows/osx/linux, [classifiedOsArchitecture] e.g. x86_64, aarch_64, x86_32.
 */
open class SystemInfo(val detailed: Boolean, val osVersion: String, val classifiedOsName: String?, val classifiedOsArchitecture: String?) {
    override fun toString() = "${javaClass.simpleName}(detailed=$detailed, osVersion=$osVersion, os=$classifiedOsName, arch=$classifiedOsArchitecture)"
}

class SystemInfoWindows(
    detailed: Boolean, osVersion: String, arch: String?,
    val osName: String,
    /** e.g. "23H2" */
    val osDisplayVersion: String?,
    /** e.g. "10.0.22631" */
    val osDetailedVersion: String?,
    val detectedAddressWidth: Int,
) : SystemInfo(detailed, osVersion, "windows", arch) {
    override fun toString() = super.toString() + " $osName $osDisplayVersion $osDetailedVersion ${detectedAddressWidth}bit"
}

class SystemInfoMac(detailed: Boolean, osVersion: String, arch: String?, val osProductVersion: String?) :
    SystemInfo(detailed, osVersion, "osx", arch) {
    override fun toString() = super.toString() + " $osProductVersion"
}

class SystemInfoLinux(detailed: Boolean, osVersion: String, arch: String?, val osDetailedName: String?, val kernelRelease: String?) :
    SystemInfo(detailed, osVersion, "linux", arch) {
    override fun toString() = super.toString() + " $osDetailedName $kernelRelease"
}

/** Collects the [SystemInfo] of the running system; the detailed form asks the system's tools. */
object GetSystemInfo {
    @JvmStatic
    fun collect(detailed: Boolean): SystemInfo? = runCatching {
        val version = System.getProperty("os.version", "")
        val arch = classifyArchitecture(System.getProperty("os.arch", ""))
        when {
            SystemDetection.isWindows() -> {
                val build = if (detailed) {
                    runCommand(listOf("cmd", "/c", "ver"), 15_000)?.lines?.firstNotNullOfOrNull { Regex("(\\d+\\.\\d+\\.\\d+)").find(it)?.value }
                } else null
                val display = if (detailed) {
                    runCommand(listOf("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "/v", "DisplayVersion"), 15_000)
                        ?.lines?.firstOrNull { "DisplayVersion" in it }?.trim()?.split(Regex("\\s+"))?.lastOrNull()
                } else null
                val width = if (System.getenv("PROCESSOR_ARCHITEW6432") != null || System.getenv("PROCESSOR_ARCHITECTURE")?.endsWith("64") == true) 64 else 32
                // build 22000 and later is Windows 11, which the JVM may still call Windows 10
                val name = System.getProperty("os.name").let { n ->
                    if (n.endsWith("10") && (build?.substringAfterLast('.')?.toIntOrNull() ?: 0) >= 22000) "Windows 11" else n
                }
                SystemInfoWindows(detailed, version, arch, name, display, build, width)
            }
            SystemDetection.isMac() -> SystemInfoMac(
                detailed, version, arch,
                if (detailed) runCommand(listOf("sw_vers", "-productVersion"), 15_000)?.lines?.firstOrNull()?.trim() else null,
            )
            else -> SystemInfoLinux(
                detailed, version, arch,
                File("/etc/os-release").takeIf { detailed && it.canRead() }?.readLines()
                    ?.firstOrNull { it.startsWith("PRETTY_NAME=") }?.substringAfter('=')?.trim('"'),
                if (detailed) runCommand(listOf("uname", "-r"), 15_000)?.lines?.firstOrNull()?.trim() else null,
            )
        }
    }.getOrNull()

    @JvmStatic
    fun <T> getOrNull(value: Optional<T>?): T? = value?.orElse(null)

    private fun classifyArchitecture(arch: String) = when (arch.lowercase()) {
        "amd64", "x86_64", "x64" -> "x86_64"
        "aarch64", "arm64" -> "aarch_64"
        "x86", "i386", "i486", "i586", "i686" -> "x86_32"
        "arm", "arm32" -> "arm_32"
        else -> arch.lowercase()
    }
}
