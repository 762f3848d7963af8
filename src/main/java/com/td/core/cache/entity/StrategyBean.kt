package com.td.core.cache.entity

import org.json.JSONException
import org.json.JSONObject

/**
 * Strategy served by the ad server: its urls, refresh pacing and switch, the reward, and the
 * server-callback switch.
 */
class StrategyBean(json: JSONObject) {
    val bidUrl: String = json.optString("bidUrl")
    val trackUrl: String = json.optString("trackUrl")
    val feedbackUrl: String = json.optString("feedbackUrl")
    val callbackUrl: String = json.optString("callbackUrl")
    val refreshPacing: Int = json.optInt("refreshPacing", 30)
    val rewardName: String = json.optString("rewardName")
    val rewardNumber: String = json.optString("rewardNumber")
    val isServerCallback: Boolean = json.optBoolean("isServerCallback")
    private val refreshSwitch: Boolean = json.optBoolean("refreshSwitch")

    fun refreshable(): Boolean = refreshSwitch

    companion object {
        /**
         * @return the strategy, or null when the data is no JSON object
         */
        fun parseFromJson(data: String): StrategyBean? =
            try {
                StrategyBean(JSONObject(data))
            } catch (e: JSONException) {
                null
            }
    }
}
