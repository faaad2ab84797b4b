// Stand-in update server part: serves the update files the program asks for (<update.baseUrl>/<os>/<arch>/<file>:
// the version info file made by the program's VersionInfoBuilder, the installer it names) from a folder.
package ch.dorlavo.standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

/** GET and HEAD of the file below [dir] that the request path names after the handler's own path; 404 for any other. */
class UpdateFiles(private val dir: File) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val root = dir.canonicalFile
        val file = File(root, ex.requestURI.path.removePrefix(ex.httpContext.path)).canonicalFile
        if (!file.isFile || !file.startsWith(root) || ex.requestMethod !in setOf("GET", "HEAD")) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        ex.responseHeaders["Content-Type"] = "application/octet-stream"
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders["Content-Length"] = file.length().toString()
            ex.sendResponseHeaders(200, -1)
            return
        }
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
