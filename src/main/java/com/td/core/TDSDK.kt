package com.td.core

import android.content.Context
import com.td.common.nohttp.rest.Response
import com.td.common.utils.LogUtil
import com.td.core.cache.entity.StrategyBean
import com.td.core.context.AppContext
import com.td.core.http.HttpCallback
import com.td.core.http.HttpRequester
import com.td.core.http.ParamsEncoder
import com.td.core.setting.SettingManager

/**
 * SDK entry: keeps the application context and fetches the strategy from the ad server.
 */
object TDSDK {
    @Volatile
    private var initialized = false

    /**
     * @param serverUrl the ad server's strategy address, given by the app
     * @param callback  told whether the strategy was fetched
     */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, serverUrl: String, callback: ((Boolean) -> Unit)? = null) {
        AppContext.context = context.applicationContext ?: context
        initialized = true
        HttpRequester.post(serverUrl, ParamsEncoder.encode(ParamsEncoder.commonParams()), object : HttpCallback() {
            override fun onRequestSucceed(what: Int, data: String) {
                SettingManager.strategyBean = StrategyBean.parseFromJson(data)
                callback?.invoke(SettingManager.strategyBean != null)
            }

            override fun onCodeError(what: Int, response: Response<String>?) {
                LogUtil.w("strategy request failed, code ${response?.responseCode()}")
                callback?.invoke(false)
            }

            override fun onRequestFailed(what: Int, response: Response<String>?) {
                LogUtil.w("strategy request failed")
                callback?.invoke(false)
            }
        })
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
