// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils

import okhttp3.Dns
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.MapperFeature
import tools.jackson.databind.SerializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule
import java.net.Inet6Address

/** JSON mappers for Java beans and Kotlin classes, lenient towards unknown properties. */
object Jackson {
    @JvmStatic
    @JvmOverloads
    fun jsonMapperBuilder(indentOutput: Boolean = false, sortPropertiesAlphabetically: Boolean = false): JsonMapper.Builder =
        JsonMapper.builder()
            .addModule(KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // getter-only collections (such as a server's ISP names) are filled through their getter
            .configure(MapperFeature.USE_GETTERS_AS_SETTERS, true)
            .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, sortPropertiesAlphabetically)
            .configure(SerializationFeature.INDENT_OUTPUT, indentOutput)

    @JvmStatic
    @JvmOverloads
    fun jsonMapper(indentOutput: Boolean = false, sortPropertiesAlphabetically: Boolean = false): JsonMapper =
        jsonMapperBuilder(indentOutput, sortPropertiesAlphabetically).build()
}

/** The library's default JSON mapper. */
fun jsonMapper(): JsonMapper = Jackson.jsonMapper()

/** The system resolver with IPv6 addresses first. */
val Dns.Companion.PREFER_IPV6: Dns
    get() = Dns { host -> Dns.SYSTEM.lookup(host).sortedBy { if (it is Inet6Address) 0 else 1 } }
