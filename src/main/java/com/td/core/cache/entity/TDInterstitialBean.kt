package com.td.core.cache.entity

import com.td.core.base.bean.AdBean
import com.td.core.vast.VastBean
import org.json.JSONObject

/**
 * An image interstitial, or a video one carrying VAST markup.
 */
class TDInterstitialBean : AdBean() {
    var imageUrl: String = ""
    var vast: String = ""

    /** The parsed VAST, set by the loader. */
    var vastBean: VastBean? = null

    val isImageAd: Boolean get() = vast.isEmpty()

    override fun parse(o: JSONObject) {
        imageUrl = o.optString("imageUrl")
        vast = o.optString("vast")
    }

    override fun hasContent() = imageUrl.isNotEmpty() || vast.isNotEmpty()
}
