/*
 * Defines the public interstitial ad contract and a deprecated static load. `load` runs a block
 * through `TaskRunner.execute`, which creates an `InterstitialLoader` with an anonymous listener
 * and starts it. That listener joins the shared `loading` set in its `init` and leaves it in
 * either callback. On success, the bean and the caller's config are wrapped in an
 * `InterstitialAdImpl` and given to `onAdLoaded`; on failure, the error goes to `onError`.
 */
package com.td.out

import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.cache.entity.TDInterstitialBean
import com.td.interstitial.InterstitialAdImpl
import com.td.interstitial.InterstitialLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * 【TD跨层封装】框架 - 插屏广告接口
 */
interface TDInterstitial : Ad<TDInterstitialEventListener> {

    /**
     * 打开插屏广告
     */
    fun show()

    /**
     * 当前广告是否可展示
     */
    @Deprecated(
        message = "Always return true once you obtain the TDInterstitial instance."
    )
    fun isReady(): Boolean

    companion object {
        /** Listeners of loads in progress, kept here because the loader holds its listener weakly. */
        private val loading = ConcurrentHashMap.newKeySet<Any>()

        /**
         * 广告加载
         */
        @JvmStatic
        @Deprecated(
            message = "Please use TDInterstitialAd#load instead!",
            replaceWith = ReplaceWith("load()", "com.td.out.TDInterstitialAd")
        )
        fun load(
            unitId: String,
            request: TDInterstitialConfig,
            loadListener: TDInterstitialLoadListener
        ) {
            TaskRunner.execute {
                InterstitialLoader(
                    unitId,
                    request,
                    object : InterstitialLoader.InterstitialLoadListener {
                        init {
                            // Registration happens during construction, before `.load()` is called
                            // on the loader.
                            loading += this
                        }

                        override fun onLoaderLoadSuccess(bean: TDInterstitialBean) {
                            loading -= this
                            // No render step is performed here; displaying the ad is left to the
                            // caller's later `show()` call.
                            loadListener.onAdLoaded(InterstitialAdImpl(bean, request))
                        }

                        // The message is discarded, so callers see only the TDError.
                        override fun onLoaderLoadFail(message: String, error: TDError) {
                            loading -= this
                            loadListener.onError(error)
                        }
                    }
                ).load()
            }
        }
    }
}
