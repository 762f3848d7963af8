/*
 * Defines the public banner ad contract and a deprecated static way to load one. `load` hands its
 * work to `TaskRunner.execute`, whose block builds a `BannerAdLoader` around an anonymous listener
 * and starts it. That listener adds itself to the shared `loading` set when it is constructed and
 * removes itself in either callback. The set holds a strong reference, so the listener stays
 * reachable while its request is pending. On success, a `TDBannerAd` is built from the bean and
 * the caller's config, rendered, and handed to `onAdLoaded`; on failure, `onError` is called.
 */
package com.td.out

import android.view.View
import com.td.banner.BannerAdLoader
import com.td.banner.TDBannerAd
import com.td.common.tools.TaskRunner
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.cache.entity.TDBannerBean
import java.util.concurrent.ConcurrentHashMap

/**
 * 【TD跨层封装】框架 - Banner广告接口
 */
interface TDBanner : Ad<BaseAdEventListener> {

    /**
     * 获取Banner View
     */
    @Deprecated(
        message = "DO NOT use this view directly. This is for internal use only. " +
                "Please use TDBannerAdView."
    )
    val adView: View

    val adWidth: Double

    val adHeight: Double

    /**
     * 销毁广告
     */
    @Deprecated(
        message = "DO NOT invoke this method directly. This is for internal use only."
    )
    fun destroy()


    companion object {
        /** Listeners of loads in progress, kept here because the loader holds its listener weakly. */
        private val loading = ConcurrentHashMap.newKeySet<Any>()

        /**
         * 广告加载
         */
        @JvmStatic
        @Deprecated(
            message = "Please use TDBannerAdView#load instead!",
            replaceWith = ReplaceWith("load()", "com.td.out.TDBannerAdView")
        )
        fun load(
            unitId: String,
            request: TDBannerConfig,
            loadListener: TDBannerLoadListener
        ) {
            TaskRunner.execute {
                BannerAdLoader(unitId, request, object : BannerAdLoader.BannerLoaderListener {
                    init {
                        // `init` runs while the object is constructed, before `load()` is invoked
                        // on the loader, so the listener is registered before any result can
                        // arrive.
                        loading += this
                    }

                    override fun onLoaderLoadSuccess(bean: TDBannerBean) {
                        loading -= this
                        LogUtil.d("on loader load success")
                        // `renderBanner(bean)` is called on the new `TDBannerAd` inside `apply`,
                        // before the caller's `onAdLoaded` receives it.
                        loadListener.onAdLoaded(TDBannerAd(bean, request).apply { renderBanner(bean) })
                    }

                    // The message is dropped. Only the TDError reaches the caller.
                    override fun onLoaderLoadFail(message: String, error: TDError) {
                        loading -= this
                        loadListener.onError(error)
                    }
                }).load()
            }
        }
    }
}
