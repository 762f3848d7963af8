package com.td.core.base.bean

import org.json.JSONException
import org.json.JSONObject

/**
 * An ad served for a placement, read from the ad server's JSON and cached until its end time.
 */
abstract class AdBean {
    var id: String = ""
    var unitId: String = ""
    var clickUrl: String = ""

    /** Seconds the ad may stay cached. */
    var expire: Long = DEFAULT_EXPIRE_SECONDS

    /** When the ad was received, in ms. */
    var cacheTime: Long = 0

    /** The JSON the bean was read from, kept for the cache. */
    var json: String = ""

    fun parseFromJson(unitId: String, json: String) {
        this.unitId = unitId
        this.json = json
        cacheTime = System.currentTimeMillis()
        try {
            val o = JSONObject(json)
            id = o.optString("id")
            clickUrl = o.optString("clickUrl")
            expire = o.optLong("expire", DEFAULT_EXPIRE_SECONDS)
            parse(o)
        } catch (e: JSONException) {
            id = ""
        }
    }

    /** Reads the fields of the ad type. */
    protected abstract fun parse(o: JSONObject)

    /** Whether the ad carries what its type shows. */
    protected abstract fun hasContent(): Boolean

    fun getCacheEndTime(): Long = cacheTime + expire * 1000

    fun isValid(): Boolean = id.isNotEmpty() && System.currentTimeMillis() < getCacheEndTime() && hasContent()

    companion object {
        const val DEFAULT_EXPIRE_SECONDS = 1800L
    }
}
