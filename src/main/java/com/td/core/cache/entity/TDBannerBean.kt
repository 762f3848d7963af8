/*
 * Banner bean: an image url plus a width and height that TDBannerView multiplies by density;
 * without an image url it is not valid.
 */
package com.td.core.cache.entity

import com.td.core.base.bean.AdBean
import org.json.JSONObject

class TDBannerBean : AdBean() {
    var imageUrl: String = ""
    var width: Int = 0
    var height: Int = 0

    override fun parse(o: JSONObject) {
        imageUrl = o.optString("imageUrl")
        width = o.optInt("width")
        height = o.optInt("height")
    }

    override fun hasContent() = imageUrl.isNotEmpty()
}
