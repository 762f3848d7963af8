package com.td.core.track

import com.td.common.nohttp.rest.Response
import com.td.core.base.bean.AdBean
import com.td.core.http.HttpCallback
import com.td.core.http.HttpRequester
import com.td.core.http.ParamsEncoder
import com.td.core.setting.SettingManager

/**
 * Posts SDK events to the strategy's tracking url and requests VAST tracker urls as they are.
 */
object TrackManager {
    private val ignore = object : HttpCallback() {
        override fun onRequestSucceed(what: Int, data: String) {}
        override fun onCodeError(what: Int, response: Response<String>?) {}
        override fun onRequestFailed(what: Int, response: Response<String>?) {}
    }

    fun track(event: String, bean: AdBean) = trackRequestEvent(event, bean.unitId, bean.id)

    fun trackEvent(event: String, unitId: String) = send(hashMapOf("event" to event, "placementId" to unitId))

    fun trackRequestEvent(event: String, unitId: String, requestId: String) =
        send(hashMapOf("event" to event, "placementId" to unitId, "requestId" to requestId))

    fun track(urls: List<String>) = urls.forEach { track(it) }

    fun track(url: String) {
        if (url.isNotBlank()) HttpRequester.get(url, ignore)
    }

    private fun send(params: HashMap<String, Any>) {
        // Without a strategy there is no tracking url, so the event is dropped.
        val url = SettingManager.strategyBean?.trackUrl ?: return
        params["timestamp"] = System.currentTimeMillis()
        HttpRequester.post(url, ParamsEncoder.encode(params), ignore)
    }
}
