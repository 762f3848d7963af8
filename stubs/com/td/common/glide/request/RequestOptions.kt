// Stand-in for an outside image-loading library, used by the SDK's tests and tries.
package com.td.common.glide.request

import com.td.common.glide.transformation.ImageTransformation

/** Options of an image request: video frame time and bitmap transformation. */
class RequestOptions {
    internal var frameMicros: Long? = null
    internal var transformation: ImageTransformation? = null

    /** Takes the video frame at [micros] microseconds. */
    fun frame(micros: Long): RequestOptions {
        frameMicros = micros
        return this
    }

    companion object {
        /** Options that apply [t] to the loaded bitmap. */
        fun bitmapTransform(t: ImageTransformation): RequestOptions =
            RequestOptions().also { it.transformation = t }
    }
}
