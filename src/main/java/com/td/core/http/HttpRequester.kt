/*
 * Sends each request on TaskExecutor's background pool and reports to the callback on that same
 * thread, tagging each call with an increasing number passed as what. A 2xx response with a
 * non-empty body goes to onRequestSucceed, and any other code goes to onCodeError. An IOException
 * goes to onRequestFailed with a null response.
 */
package com.td.core.http

import com.td.common.nohttp.rest.Response
import com.td.common.tools.TaskExecutor
import com.td.common.utils.LogUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plain HTTP on a background thread.
 */
object HttpRequester {
    /**
     * Used for both connecting and reading, so each phase can wait up to 15 seconds.
     */
    private const val TIMEOUT_MS = 15_000
    private val sequence = AtomicInteger()

    /**
     * Posts a JSON body to url.
     */
    fun post(url: String, param: String, callback: HttpCallback) = send("POST", url, param, callback)

    /**
     * Requests url as it is.
     */
    fun get(url: String, callback: HttpCallback) = send("GET", url, null, callback)

    private fun send(method: String, url: String, body: String?, callback: HttpCallback) {
        // Numbered before the task is queued, so the numbers follow call order even when responses
        // arrive out of order.
        val what = sequence.incrementAndGet()
        TaskExecutor.execute {
            val code: Int
            val data: String
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written as UTF-8 bytes, and use closes the output stream.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                code = connection.responseCode
                // From 400 up the body is on the error stream, which can be null; an empty string
                // is used then.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                data = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                connection.disconnect()
            } catch (e: IOException) {
                LogUtil.w("$method $url failed: ${e.message}")
                callback.onRequestFailed(what, null)
                // Leaves only this task, so no other callback follows a failure.
                return@execute
            }
            // For example, 200 with "{}" succeeds, while 200 with an empty body, 204 or 500 goes
            // to onCodeError.
            if (code in 200..299 && data.isNotEmpty()) {
                callback.onRequestSucceed(what, data)
            } else {
                callback.onCodeError(what, Response(code))
            }
        }
    }
}
