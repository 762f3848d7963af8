// Stand-in for an outside image-loading library, used by the SDK's tests and tries.
package com.td.common.glide

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Entry point: `Glide.with(context)...X()` prefetches an image into [cache]. */
object Glide {

    /** Prefetched bitmaps, keyed by url. */
    internal val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Small shared pool for the background fetches. */
    internal val executor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "image-prefetch").apply { isDaemon = true }
    }

    /** Starts a request; [context] is only taken for the library's signature. */
    @Suppress("UNUSED_PARAMETER")
    fun with(context: Context): RequestBuilder = RequestBuilder()
}
