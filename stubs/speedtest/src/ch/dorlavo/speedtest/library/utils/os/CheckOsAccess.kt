// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

/** Whether the library can read the system's network information: the system's commands can be run. */
class CheckOsAccess {
    fun haveOsAccess(): Boolean = access

    private companion object {
        val access: Boolean by lazy {
            val probe = if (SystemDetection.isWindows()) listOf("cmd", "/c", "ver") else listOf("uname")
            runCommand(probe, 10_000)?.exitCode == 0
        }
    }
}
