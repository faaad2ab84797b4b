// Stand-in measurement/result/update server for local runs: serves the server list, the DNS list, the upload byte logs
// and takes the results and the feedback logs, on 127.0.0.1 only; the peer of the speedtest library stand-in's measurements.
package ch.dorlavo.standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import tools.jackson.databind.json.JsonMapper
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The server's settings; every value can be given on the command line as "--name value" (ports: 0 = any free port).
 * [dataDir] keeps the generated certificate and trust store and everything the server receives.
 */
class StandInOptions(
    val dataDir: File = File("standin-data"),
    val httpPort: Int = 80,
    val httpsPort: Int = 443,
    val testPorts: List<Int> = listOf(8008, 8009, 8010, 8011),
    val tlsPorts: List<Int> = listOf(9008, 9009, 9010),
    val serverListPath: String = "api/serverlist",
    val dnsListPath: String = "api/dnslist",
    val bufferBloatPath: String = "api/bufferbloat/result",
    val dnsNames: List<String> = listOf("localhost"),
    /** The port of a [WebProxy] to the web ports (0 = any free port, -1 = none). */
    val proxyPort: Int = -1,
) {
    companion object {
        fun parse(args: Array<String>): StandInOptions {
            val map = args.toList().chunked(2).associate { (k, v) -> k.removePrefix("--") to v }
            fun ports(key: String, default: List<Int>) = map[key]?.split(",")?.map { it.trim().toInt() } ?: default
            val d = StandInOptions()
            return StandInOptions(
                map["data-dir"]?.let(::File) ?: d.dataDir,
                map["http-port"]?.toInt() ?: d.httpPort,
                map["https-port"]?.toInt() ?: d.httpsPort,
                ports("test-ports", d.testPorts),
                ports("tls-ports", d.tlsPorts),
                map["serverlist-path"] ?: d.serverListPath,
                map["dnslist-path"] ?: d.dnsListPath,
                map["bufferbloat-path"] ?: d.bufferBloatPath,
                map["dns-names"]?.split(",")?.map { it.trim() } ?: d.dnsNames,
                map["proxy-port"]?.toInt() ?: d.proxyPort,
            )
        }
    }
}

class StandInServer(val options: StandInOptions) : AutoCloseable {
    private val mapper = JsonMapper.builder().build()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val received = AtomicInteger()

    /** The TLS context of the HTTPS and TLS test ports, from the certificate in the data folder. */
    val tls: SSLContext = Certificates.serverContext(options.dataDir)
    val testPorts = TestPorts(options.testPorts, options.tlsPorts, tls)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(loopback, options.httpPort), 50)
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress(loopback, options.httpsPort), 50)
        .apply { httpsConfigurator = HttpsConfigurator(tls) }

    val httpPort: Int get() = http.address.port
    val httpsPort: Int get() = https.address.port

    /** Takes the program's requests to ports 80 and 443 of this machine to [httpPort] and [httpsPort]. */
    val proxy: WebProxy? = options.proxyPort.takeIf { it >= 0 }
        ?.let { port -> WebProxy(port) { when (it) { 80 -> httpPort; 443 -> httpsPort; else -> it } } }

    init {
        addRoute("/" + options.serverListPath) { ex -> json(ex, 200, serverList(ex)) }
        addRoute("/" + options.dnsListPath) { ex -> json(ex, 200, options.dnsNames) }
        addRoute("/speedtest/getUploadApplet.php", ::uploadLog)
        addRoute("/speedtest/redirect.php") { ex -> store(ex, "results", "xml") }
        addRoute("/" + options.bufferBloatPath) { ex -> store(ex, "bufferbloat", "json") }
        addRoute("/feedback/api/filecache/", ::keepFeedbackFile)
        addRoute("/update", UpdateFiles(File(options.dataDir, "update")))
        listOf(http, https).forEach {
            it.executor = Executors.newVirtualThreadPerTaskExecutor()
            it.start()
        }
    }

    /** Serves [path] on HTTP and HTTPS. */
    fun addRoute(path: String, handler: HttpHandler) {
        val safe = HttpHandler { ex ->
            ex.use { runCatching { handler.handle(ex) }.onFailure { e -> reply(ex, 500, e.toString().toByteArray(), "text/plain") } }
        }
        http.createContext(path, safe)
        https.createContext(path, safe)
    }

    /** This machine as the one measurement server, with the ports actually listened on. */
    private fun serverList(ex: HttpExchange) = mapOf(
        "clientAddressInfo" to mapOf(
            "externalIp" to ex.remoteAddress.address.hostAddress,
            "externalHostname" to ex.remoteAddress.address.hostName,
        ),
        "serverList" to listOf(
            mapOf(
                "name" to "Local stand-in", "hostname" to "127.0.0.1", "ipv4" to true, "ipv6" to false,
                "ispName" to emptyList<String>(), "ispAs" to emptyList<String>(), "logo" to null, "port" to httpPort,
                "testPorts" to testPorts.plainPortNumbers.joinToString(","), "testPortsTls" to testPorts.tlsPortNumbers.joinToString(","),
                "cgiPath" to "speedtest/", "serverSpeed" to 10_000_000_000L, "serverThreashold" to 0.75,
                "city" to "Localhost", "country" to "Local", "countryCode" to "CH", "weighting" to 1, "isDefault" to true,
            )
        ),
    )

    /** HEAD: the service exists; GET: the byte log of the upload stream named by testuserid, seriesid and testid. */
    private fun uploadLog(ex: HttpExchange) {
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(200, -1)
            return
        }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
        val log = testPorts.uploadLogs["${query["testuserid"]}/${query["seriesid"]}/${query["testid"]}"]
        val samples = log?.let { synchronized(it) { it.toList() } } ?: emptyList()
        json(ex, if (log == null) 404 else 200, mapOf("byteArray" to samples.mapIndexed { i, bytes -> mapOf("time" to i * 100, "bytes" to bytes) }))
    }

    /** Keeps a posted result as a file in [folder] of the data folder. */
    private fun store(ex: HttpExchange, folder: String, extension: String) {
        if (ex.requestMethod != "POST") return reply(ex, 405, "POST only".toByteArray(), "text/plain")
        val dir = File(options.dataDir, folder).apply { mkdirs() }
        val file = File(dir, "result-${System.currentTimeMillis()}-${received.incrementAndGet()}.$extension")
        file.writeBytes(ex.requestBody.readAllBytes())
        println("Stored ${file.path} (query: ${ex.requestURI.rawQuery})")
        reply(ex, 200, "OK".toByteArray(), "text/plain")
    }

    /** PUT: keeps the uploaded file (the program's zipped logs) in "feedback" and answers with the name it is kept under. */
    private fun keepFeedbackFile(ex: HttpExchange) {
        if (ex.requestMethod != "PUT") return reply(ex, 405, "PUT only".toByteArray(), "text/plain")
        val file = File(File(options.dataDir, "feedback").apply { mkdirs() }, "${received.incrementAndGet()}-${ex.requestURI.path.substringAfterLast('/')}")
        file.writeBytes(ex.requestBody.readAllBytes())
        println("Stored ${file.path}")
        json(ex, 200, mapOf("success" to true, "message" to file.name))
    }

    private fun json(ex: HttpExchange, status: Int, value: Any) =
        reply(ex, status, mapper.writeValueAsBytes(value), "application/json; charset=utf-8")

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
        testPorts.close()
        proxy?.close()
    }
}

/** Keeps a self-signed certificate for 127.0.0.1/localhost in the data folder, made with the JDK's keytool. */
object Certificates {
    const val PASSWORD = "changeit"

    fun keyStore(dir: File) = File(dir, "standin-keystore.p12")

    /** The trust store a client needs to trust the stand-in (PKCS12, password [PASSWORD]). */
    fun trustStore(dir: File) = File(dir, "standin-truststore.p12")

    fun serverContext(dir: File): SSLContext {
        dir.mkdirs()
        if (!keyStore(dir).exists() || !trustStore(dir).exists()) generate(dir)
        val store = KeyStore.getInstance("PKCS12").apply { keyStore(dir).inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun generate(dir: File) {
        val pem = File(dir, "standin-certificate.pem")
        listOf(keyStore(dir), trustStore(dir), pem).forEach { it.delete() }
        keytool(
            "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
            "-ext", "san=ip:127.0.0.1,dns:localhost,dns:upload.example", "-validity", "3650",
            "-keystore", keyStore(dir).path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
        )
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore(dir).path, "-storepass", PASSWORD, "-file", pem.path)
        keytool(
            "-importcert", "-noprompt", "-alias", "standin", "-file", pem.path,
            "-keystore", trustStore(dir).path, "-storetype", "PKCS12", "-storepass", PASSWORD,
        )
    }

    private fun keytool(vararg args: String) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(listOf(keytool) + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool ${args.first()} failed: $output" }
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(StandInOptions.parse(args))
    val dir = server.options.dataDir.absoluteFile
    println("Stand-in server on 127.0.0.1: HTTP ${server.httpPort}, HTTPS ${server.httpsPort}, " +
        "test ports ${server.testPorts.plainPortNumbers}, TLS test ports ${server.testPorts.tlsPortNumbers}" +
        (server.proxy?.let { ", web proxy ${it.port}" } ?: ""))
    println("Trust store for the program: ${Certificates.trustStore(dir)} (PKCS12, password ${Certificates.PASSWORD}); received data in $dir")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
