package com.td.out

import android.view.View
import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.cache.entity.TDSplashBean
import com.td.splash.SplashAd
import com.td.splash.SplashLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Splash ad interface. Instances reach callers through the load listener on success.
 */
interface TDSplash : Ad<TDSplashEventListener> {

    /**
     * The splash view, to be added to the app's layout.
     */
    fun getAdView(): View

    companion object {
        /** Listeners of loads in progress, kept here because the loader holds its listener weakly. */
        private val loading = ConcurrentHashMap.newKeySet<Any>()

        /**
         * 广告加载
         */
        @JvmStatic
        fun load(unitId: String, request: TDSplashConfig, loadListener: TDSplashLoadListener) {
            TaskRunner.execute {
                SplashLoader(unitId, request, object : SplashLoader.SplashLoadListener {
                    init {
                        loading += this
                    }

                    override fun onLoaderLoadSuccess(bean: TDSplashBean) {
                        loading -= this
                        loadListener.onAdLoaded(SplashAd(bean, request).apply { renderBanner(bean) })
                    }

                    override fun onLoaderLoadFail(message: String, error: TDError) {
                        loading -= this
                        loadListener.onError(error)
                    }
                }).load()
            }
        }
    }
}
