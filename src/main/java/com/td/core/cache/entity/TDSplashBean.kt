/*
 * Splash ad bean with only an image url; without one the ad is not valid.
 */
package com.td.core.cache.entity

import com.td.core.base.bean.AdBean
import org.json.JSONObject

class TDSplashBean : AdBean() {
    var imageUrl: String = ""

    override fun parse(o: JSONObject) {
        imageUrl = o.optString("imageUrl")
    }

    override fun hasContent() = imageUrl.isNotEmpty()
}
