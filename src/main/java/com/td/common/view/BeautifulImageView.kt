package com.td.common.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.ImageView
import com.td.common.tools.TaskExecutor
import com.td.common.utils.LogUtil
import java.io.IOException
import java.net.URL

/**
 * An ImageView that shows the image at a url.
 */
class BeautifulImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    /** The url last set; a late image of an earlier url is not shown. */
    var imageUrl: String? = null
        private set

    fun setImageUrl(url: String) {
        imageUrl = url
        TaskExecutor.execute {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                LogUtil.w("image $url failed: ${e.message}")
                null
            }
            if (bitmap != null) post { if (imageUrl == url) setImageBitmap(bitmap) }
        }
    }
}
