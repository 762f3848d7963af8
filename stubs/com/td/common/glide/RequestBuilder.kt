// Stand-in for an outside image-loading library, used by the SDK's tests and tries.
package com.td.common.glide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import com.td.common.glide.frame.VideoFrameLoader
import com.td.common.glide.request.RequestOptions
import com.td.common.glide.transformation.ImageTransformation
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** One image request: options, a model (url string or [VideoFrameLoader]), then [X] to prefetch. */
class RequestBuilder internal constructor() {
    private var model: Any? = null
    private var frameMicros = 0L
    private var transformation: ImageTransformation? = null

    /** Applies default options (e.g. the video frame time). */
    fun b(options: RequestOptions): RequestBuilder = merge(options)

    /** Sets what to load: an image url, or a [VideoFrameLoader]. */
    fun load(model: Any): RequestBuilder {
        this.model = model
        return this
    }

    /** Applies options (e.g. a bitmap transformation). */
    fun apply(options: RequestOptions): RequestBuilder = merge(options)

    /** Prefetches the image on a background thread into [Glide.cache]; failures are only logged. */
    fun X() {
        val model = model ?: return
        val frameMicros = frameMicros
        val transformation = transformation
        val url = if (model is VideoFrameLoader) model.url else model.toString()
        Glide.executor.execute {
            try {
                val bitmap = if (model is VideoFrameLoader) grabFrame(url, frameMicros) else download(url)
                Glide.cache.put(url, transformation?.transform(bitmap) ?: bitmap)
            } catch (e: Exception) {
                Log.w(TAG, "prefetch failed: $url", e)
            }
        }
    }

    private fun merge(options: RequestOptions): RequestBuilder {
        options.frameMicros?.let { frameMicros = it }
        options.transformation?.let { transformation = it }
        return this
    }

    private fun download(url: String): Bitmap {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("not an image")
        } finally {
            conn.disconnect()
        }
    }

    private fun grabFrame(url: String, micros: Long): Bitmap {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(url, emptyMap())
            return retriever.getFrameAtTime(micros) ?: throw IOException("no frame at $micros us")
        } finally {
            retriever.release()
        }
    }

    private companion object {
        const val TAG = "Glide"
        const val TIMEOUT_MS = 10_000
    }
}
