// Stand-in for the ad server, used by the SDK's tests and tries: a local HTTP server on 127.0.0.1.
package com.td.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves /strategy, /bid (queued ads), registered files and fixed answers; every other path
 * answers 200 "{}" (a GET under /files/ that is not registered answers 404). Records every request.
 */
class AdServerStub : AutoCloseable {
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "ad-server-stub").apply { isDaemon = true }
    }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val ads = ConcurrentHashMap<String, ConcurrentLinkedQueue<JSONObject>>()
    private val files = ConcurrentHashMap<String, Reply>()
    private val answers = ConcurrentHashMap<String, Reply>()
    private val recorded = CopyOnWriteArrayList<Recorded>()

    /** Base url, "http://127.0.0.1:<port>". */
    val url: String

    /** Body of every /strategy answer; tests may change it before use. */
    val strategy: JSONObject

    /** Delay before /bid answers, for timeout tests. */
    @Volatile
    var bidDelayMs: Long = 0

    init {
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
        strategy = JSONObject()
            .put("bidUrl", "$url/bid")
            .put("trackUrl", "$url/track")
            .put("feedbackUrl", "$url/feedback")
            .put("callbackUrl", "$url/callback")
            .put("refreshSwitch", false)
            .put("refreshPacing", 30)
            .put("rewardName", "coin")
            .put("rewardNumber", "10")
            .put("isServerCallback", false)
    }

    /** Queues [ad] for the next /bid of [placementId]. */
    fun serve(placementId: String, ad: JSONObject) {
        ads.computeIfAbsent(placementId) { ConcurrentLinkedQueue() }.add(ad)
    }

    /** Makes GET url+[path] return [bytes]. */
    fun file(path: String, bytes: ByteArray, contentType: String) {
        files[path] = Reply(200, bytes, contentType)
    }

    /** Makes [path] always answer [code] with [body]. */
    fun answer(path: String, code: Int, body: String = "") {
        answers[path] = Reply(code, body.toByteArray(), JSON)
    }

    /** Requests received for [path], in order. */
    fun requestsTo(path: String): List<Recorded> = recorded.filter { it.path == path }

    /** Stops the server at once. */
    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** One received request; [query] is raw, [body] is UTF-8. */
    data class Recorded(val method: String, val path: String, val query: String?, val body: String) {
        /** The body parsed as JSON. */
        fun json(): JSONObject = JSONObject(body)
    }

    private class Reply(val code: Int, val bytes: ByteArray, val contentType: String)

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            recorded.add(Recorded(exchange.requestMethod, path, exchange.requestURI.rawQuery, body))
            val reply = answers[path]
                ?: files[path].takeIf { exchange.requestMethod == "GET" }
                ?: when {
                    path == "/strategy" -> json(200, strategy.toString())
                    path == "/bid" -> bid(body)
                    exchange.requestMethod == "GET" && path.startsWith("/files/") -> json(404, "")
                    else -> json(200, "{}")
                }
            send(exchange, reply)
        } catch (_: InterruptedException) {
            // closed while /bid waited
        } finally {
            exchange.close()
        }
    }

    private fun bid(body: String): Reply {
        if (bidDelayMs > 0) Thread.sleep(bidDelayMs)
        val request = try {
            JSONObject(body)
        } catch (_: JSONException) {
            return json(400, "")
        }
        val placementId = request.optString("placementId")
        val ad = ads[placementId]?.poll() ?: return json(204, "")
        val reply = JSONObject(ad.toString())
            .put("id", request.opt("id"))
            .put("placementId", placementId)
        return json(200, reply.toString())
    }

    private fun json(code: Int, body: String) = Reply(code, body.toByteArray(), JSON)

    private fun send(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        val length = if (reply.bytes.isEmpty()) -1L else reply.bytes.size.toLong()
        exchange.sendResponseHeaders(reply.code, length)
        if (length > 0) exchange.responseBody.use { it.write(reply.bytes) }
    }

    private companion object {
        const val JSON = "application/json"
    }
}
