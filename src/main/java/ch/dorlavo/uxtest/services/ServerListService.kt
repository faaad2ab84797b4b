/*
 * Loads the reference server list, preferring a fresh download over a cached file and falling back
 * to a list bundled on the classpath. fetchServerList drives the whole path on the IO dispatcher.
 * It reads the cache, tries the HTTP endpoint up to three times and writes a successful download
 * back to the cache. It reports progress and the outcome to optional JavaFX properties through
 * task objects run on the UI dispatcher. The last result goes into the shared companion field
 * latestServerList, which the public reachability refresh reads, and dispose shuts down the thread
 * pool the reachability checks run on.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.ExecutorHelper
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList

import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javafx.beans.property.StringProperty
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

/**
 * The three contexts decide where blocking IO, JSON parsing and property updates run, and passing
 * other contexts moves each phase on its own.
 */
class ServerListService(
    private val ioDispatcher: CoroutineContext = Dispatchers.IO,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
    private val uiDispatcher: CoroutineContext = Dispatchers.JavaFx
) : KoinComponent, Disposable {

    internal val logger by lazy { createLogger() }
    internal val resource: Resource by inject()
    internal val reachability: Reachability by inject()
    /**
     * This cached pool backs executorDispatcher, which the reachability checks use, and dispose
     * shuts it down.
     */
    private val executor = Executors.newCachedThreadPool()
    private val executorDispatcher: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

    companion object {
        private const val RETRY_LIMIT = 3

        // It uses a 10 s connect timeout and a 15 s read timeout, and because it lives in the
        // companion, all instances share one client.
        internal val clientLongSsl = OkHttpClient.Builder()
            .connectTimeout(10.seconds.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .readTimeout(15.seconds.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .build()

        // It lives in the companion, so all instances share it, and every fetchServerList call
        // overwrites it on completion, even with null.
        var latestServerList: HSIServerList? = null
    }

    suspend fun fetchServerList(
        idProperty: StringProperty? = null,
        messageProperty: StringProperty? = null
    ): HSIServerList? {
        // withContext returns only after the coroutines launched inside it have finished, so
        // finishFetch has run on the UI dispatcher before the caller receives the list.
        return withContext(ioDispatcher) {
            logger.info("Attempt to read available reference server list.")
            val url = HttpUrl.Builder()
                .scheme(resource.getSafeString("performance.protocol"))
                .host(resource.getSafeString("performance.url"))
                .addPathSegments(resource.getSafeString("serverlist.path"))
                .build()
            val mapper = createDefaultObjectMapper()
            var serverList: HSIServerList?
            if (messageProperty != null) {
                launch(uiDispatcher) { updateFetchMessage(messageProperty) }
            }
            // The cached list is only a starting value: the network is still tried, a good
            // download replaces it, and a failed download leaves the cached list in place.
            readFromFileSystem(mapper).let { fsServerList ->
                if (fsServerList != null) {
                    logger.info("Using cached server list from file system.")
                } else {
                    logger.info("No cached server list is present on the file system.")
                }
                serverList = fsServerList
            }

            var tryCounter = 0
            // The loop ends after RETRY_LIMIT attempts or on cancellation. Success breaks out
            // before the delay, so three failures mean three requests, each followed by a
            // one-second pause.
            while (tryCounter < RETRY_LIMIT && isActive) {

                val request: Request = Request.Builder().url(url).build()
                logger.debugLog("GET HSI Server List URL (attempt ${tryCounter + 1}): $url")

                var response: okhttp3.Response? = null

                response = withContext(coroutineContext) { fetchResponse(request) }

                // A response is accepted only if it is successful and any Content-Type value
                // contains "json" ignoring case, for example "application/json; charset=utf-8".
                // Any other response is closed in the else branch.
                if (response != null && response.isSuccessful && response.headers("Content-Type")
                        .any { it.lowercase().contains("json") }
                ) {
                    var fileListResult: String? = null

                    try {
                        // use closes the body even if reading throws. A read failure leaves
                        // fileListResult null, which then counts as a failed attempt and triggers
                        // showFetchError.
                        response.body.use { fileListResult = withContext(coroutineContext) { it?.readBody() } }
                    } catch (e: Exception) {
                        logger.error("Exception while receiving the result", e.fillInStackTrace())
                    }

                    val intermediateResult = fileListResult?.let {
                        withContext(defaultDispatcher) {
                            parseContent(mapper, it)
                        }
                    }

                    if (intermediateResult != null) {
                        // The cache is written before breaking, so a later run within seven days
                        // can start from this list.
                        writeToFileSystem(mapper, intermediateResult)
                        serverList = intermediateResult
                        break
                    } else {
                        // The counter is copied into a val because the launched UI coroutine may
                        // run after tryCounter++ and would otherwise see a later value. The
                        // attempt number is zero-based.
                        val attempt = tryCounter
                        launch(uiDispatcher) { showFetchError(idProperty, messageProperty, attempt) }
                    }
                } else {
                    response?.close()
                    logger.error("Problem during fetching the HSI server list, request not successful")
                }
                delay(1.seconds)
                tryCounter++
            }

            // The bundled fallback is used only when both the cache and the download produced
            // nothing, and no reachability check is started for that list.
            if (serverList == null) {
                logger.warn("Couldn't read neither a cached server list from file system nor download one from dorlavo! " +
                        "Attempt to load built-in fallback.")
                serverList = readFromResources(mapper).let {
                    if (it != null) {
                        logger.info("Fallback to built-in server list.")
                    } else {
                        logger.warn("Couldn't read built-in server list!")
                    }
                    return@let it
                }
            } else {
                logger.debugLog("Server list successfully loaded. Will trigger reachability check.")
                // The check runs in its own scope on the executor, so fetchServerList neither
                // waits for it nor receives its failures.
                refreshServerListReachability(serverList, true)
            }

            launch(uiDispatcher) { finishFetch(messageProperty, serverList, idProperty) }
            serverList.also { latestServerList = it }
        }
    }

    /**
     * This returns null when no fetch has stored a list yet.
     */
    fun refreshServerListReachability(force: Boolean = false) =
        latestServerList?.let { refreshServerListReachability(it, force) }

    override fun dispose() {
        runCatching { ExecutorHelper.shutdownExecutorService(executor) }
            .onFailure { logger.error("Failed to shutdown local Executor.", it) }
    }

    private suspend fun readFromFileSystem(mapper: ObjectMapper): HSIServerList? {
        val userHome = System.getProperty("user.home")
        if (userHome.isNullOrEmpty()) {
            logger.error("Could not determine the current user's home!")
            return null
        }

        // This is the same path that writeToFileSystem writes to.
        val file: Path = Paths.get("$userHome/.dorlavo/performance/server-list.json")
        return if (Files.isRegularFile(file)) {
            // check whether the file is too old
            val time: LocalDateTime
            try {
                // writeToFileSystem stores local wall-clock time encoded as UTC, and this line
                // decodes it as UTC, so the comparison with LocalDateTime.now() stays in
                // wall-clock terms. Example: a file written on day 1 at 10:00 is kept on day 8 at
                // 09:00, because the limit of day 1 09:00 is not after it. On day 9 at 09:00 the
                // limit is day 2 09:00, which is after, so the file is removed.
                time = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneOffset.UTC)
            } catch (e: Exception) {
                logger.warn("Couldn't read the last modified time of file {}.", file, e)
                return null
            }
            val limited = LocalDateTime.now().minusDays(7)

            // A stale file is deleted and null is returned, so the fetch treats it as no cache. A
            // failed delete is only logged.
            if (limited.isAfter(time)) {
                try {
                    Files.deleteIfExists(file)
                } catch (e: Exception) {
                    logger.warn("Exception while deleting the file {}.", file, e)
                }
                null
            } else {
                val lines = Files.readAllLines(file, StandardCharsets.UTF_8)
                val json = lines.joinToString(separator = "\n")

                withContext(defaultDispatcher) { readFileList(mapper, json) }
            }
        } else {
            null
        }
    }


    private fun writeToFileSystem(mapper: ObjectMapper, serverList: HSIServerList) {
        val userHome = System.getProperty("user.home")
        if (!userHome.isNullOrEmpty()) {
            val jsonString = mapper.writeValueAsString(serverList)
            val path = "$userHome/.dorlavo/performance/"

            val file: Path = Paths.get("${path}server-list.json")
            // These options only create or overwrite the file. The performance directory must
            // already exist, otherwise the write fails, is logged and the method returns.
            try {
                file.writeText(
                    jsonString,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
                )
            } catch (e: IOException) {
                logger.warn("Couldn't write server list data to file {}.", file, e)
                return
            }

            try {
                // This explicit timestamp pairs with the UTC decoding in readFromFileSystem. If
                // setting it fails, the time set by the file system stays.
                Files.setLastModifiedTime(
                    file,
                    FileTime.from(LocalDateTime.now().toInstant(ZoneOffset.UTC))
                )
            } catch (e: IOException) {
                logger.warn("Couldn't update the last modified time of file {}.", file, e)
            }
        }
    }

    private suspend fun readFromResources(mapper: ObjectMapper): HSIServerList? {
        // A missing resource and blank content both yield null.
        val stream = ServerListService::class.java.getResourceAsStream("/res/server-list.json") ?: return null

        val json = BufferedReader(InputStreamReader(stream)).use { it.readText() }
        return if (!json.isBlank()) {
            withContext(defaultDispatcher) {
                readServerListJson(mapper, json)
            }
        } else {
            null
        }
    }

    private fun refreshServerListReachability(serverList: HSIServerList, force: Boolean = false) {
        // This is a new scope not tied to the caller, and failures go to the logging handler.
        // Inside the block `this` is the CoroutineScope, so the call resolves to a CoroutineScope
        // extension with a different parameter order, not to this method.
        CoroutineScope(executorDispatcher).launch(exceptionHandler(logger)) {
            this.refreshServerListReachability(force, serverList, this@ServerListService)
        }
    }

    /**
     * Each helper below builds a task object and invokes it at once. fetchServerList launches the
     * UI-facing ones on uiDispatcher and runs the parsing ones on defaultDispatcher.
     */
    private fun updateFetchMessage(messageProperty: StringProperty) = FetchServerListStartTask(messageProperty, this)()

    private fun fetchResponse(request: Request) = FetchServerListResponseTask(request, this)()

    private fun ResponseBody.readBody() = FetchServerListContentTask(this)()

    private fun parseContent(mapper: JsonMapper, content: String) = FetchServerListParseTask(mapper, content, this)()

    private fun showFetchError(idProperty: StringProperty?, messageProperty: StringProperty?, tryCounter: Int) =
        FetchServerListRetryTask(idProperty, messageProperty, this, tryCounter)()

    private fun finishFetch(messageProperty: StringProperty?, result: HSIServerList?, idProperty: StringProperty?) =
        FetchServerListResultTask(messageProperty, this, result, idProperty)()

    private fun readFileList(mapper: ObjectMapper, json: String) = ReadFromFileSystemParseTask(mapper, json)()

}
