/*
 * Native ad bean read from the server's JSON; any missing field becomes an empty string, or 0.0
 * for rating.
 */
package com.td.core.cache.entity

import com.td.core.base.bean.AdBean
import org.json.JSONObject

class TDNativeBean : AdBean() {
    var title: String = ""
    var description: String = ""
    var icon: String = ""
    var imageUrl: String = ""
    var ctaText: String = ""
    var rating: Double = 0.0

    override fun parse(o: JSONObject) {
        title = o.optString("title")
        description = o.optString("description")
        icon = o.optString("icon")
        imageUrl = o.optString("imageUrl")
        ctaText = o.optString("ctaText")
        rating = o.optDouble("rating", 0.0)
    }

    /**
     * Only the title decides content, so a bean with a title but no image or icon is still valid.
     */
    override fun hasContent() = title.isNotEmpty()
}
