package ch.dorlavo.uxtest.utils

import ch.dorlavo.library.desktop.core.util.ExecutorHelper
import ch.dorlavo.library.desktop.core.util.namedLogger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException

private val logger = namedLogger("ch.dorlavo.uxtest.utils.OkHttpUtilsKt")

fun OkHttpClient.shutdownClient(key: String? = null) {
	// A failing executor shutdown is only logged, so eviction and cache closing still run.
	runCatching {
		// stops OkHttp background threads, stops new call creation and Cancel any in flight calls
		this.dispatcher.cancelAll()
		ExecutorHelper.shutdownExecutorService(
			this.dispatcher.executorService,
			"OkHttpClient[${key ?: "unmapped"}]"
		)
	}
		.onFailure { logger.error("Failed to shutdown ExecutorService for OkHttpClient[${key ?: "unmapped"}].", it) }

	// Clear idle connections
	this.connectionPool.evictAll()

	// close cache If OkHttp uses a cache, it leaves files open for quick reuse. If the app is closing, these file descriptors should be released.
	if (this.cache != null) {
		try {
			this.cache?.close()
		} catch (e: IOException) {
			logger.warn(e)
		}
	}

}


suspend fun Call.await(): Response =
	suspendCancellableCoroutine { continuation ->
		// if coroutine gets cancelled, cancel the OkHttp call
		continuation.invokeOnCancellation { cancel() }

		enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				// Cancelling the coroutine cancels the call, which then reports here as a failure.
				if (continuation.isCancelled) return
				continuation.resumeWithException(e)
			}

			// Resumes for any HTTP status, and the caller must close the response.
			override fun onResponse(call: Call, response: Response) {
				continuation.resume(response)
			}
		})
	}

/**
 * coroutineScope returns only after its async child finishes, so the Deferred is already complete.
 */
suspend fun Call.asDeferred(): Deferred<Response> = coroutineScope {
	async {
		this@asDeferred.await()
	}
}

suspend fun <T> Call.asDeferred(mapper: (Response) -> T): Deferred<T> = coroutineScope {
	async {
		// The response is closed once mapper returns, so mapper must read the body itself. A
		// non-2xx status throws, e.g. "HTTP 404: …".
		this@asDeferred.await().use { resp ->
			if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${resp.message}")
			mapper(resp)
		}
	}
}
