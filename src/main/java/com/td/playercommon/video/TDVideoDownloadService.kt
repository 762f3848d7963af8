package com.td.playercommon.video

import android.content.Context
import android.net.Uri
import com.td.common.tools.TaskExecutor
import com.td.common.utils.LogUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Downloads a video once into [VideoCacheUtil.cacheFile]. */
object TDVideoDownloadService {

    /** Download result, called on the background thread. */
    interface DownloadListener {
        fun onDownloadSuccess()
        fun onDownloadFailed(msg: String?)
    }

    // Listeners of downloads in progress, by target path, so a url is fetched once at a time.
    private val pending = HashMap<String, MutableList<DownloadListener>>()

    /**
     * Fetches [uri] on a background thread into its cache file, through a temp file renamed on
     * success. An already cached url succeeds without fetching; a non-2xx code or an I/O error
     * fails with a message. A call for a url already being fetched waits for that fetch.
     */
    fun download(context: Context, uri: Uri, listener: DownloadListener) {
        val target = VideoCacheUtil.cacheFile(context, uri)
        synchronized(pending) {
            pending[target.path]?.let {
                it += listener
                return
            }
            pending[target.path] = mutableListOf(listener)
        }
        TaskExecutor.execute {
            val error = if (target.isFile) null else fetch(uri.toString(), target)
            val listeners = synchronized(pending) { pending.remove(target.path).orEmpty() }
            if (error != null) LogUtil.w("video download failed: $uri, $error")
            listeners.forEach { if (error == null) it.onDownloadSuccess() else it.onDownloadFailed(error) }
        }
    }

    /** Downloads [url] to [target]; returns null on success, else an error message. */
    private fun fetch(url: String, target: File): String? {
        var temp: File? = null
        var connection: HttpURLConnection? = null
        try {
            val dir = target.parentFile!!
            dir.mkdirs()
            val part = File.createTempFile(target.name, ".tmp", dir).also { temp = it }
            val conn = (URL(url).openConnection() as HttpURLConnection).also { connection = it }
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            val code = conn.responseCode
            if (code !in 200..299) return "HTTP $code"
            conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            return if (part.renameTo(target)) null else "cannot rename ${part.name}"
        } catch (e: Exception) {
            return e.message ?: e.javaClass.name
        } finally {
            connection?.disconnect()
            // Gone after a successful rename; removes a partial file otherwise.
            temp?.delete()
        }
    }
}
