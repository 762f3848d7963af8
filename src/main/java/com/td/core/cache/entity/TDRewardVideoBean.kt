/*
 * Reward video bean holding VAST markup as text; it has content only when that text is non-empty,
 * and vastBean stays null until it is set.
 */
package com.td.core.cache.entity

import com.td.core.base.bean.AdBean
import com.td.core.vast.VastBean
import org.json.JSONObject

class TDRewardVideoBean : AdBean() {
    var vast: String = ""

    /** The parsed VAST, set by the loader. */
    var vastBean: VastBean? = null

    override fun parse(o: JSONObject) {
        vast = o.optString("vast")
    }

    override fun hasContent() = vast.isNotEmpty()
}
