package com.td.out

import android.view.View
import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.cache.entity.TDSplashBean
import com.td.splash.SplashAd
import com.td.splash.SplashLoader

/**
 * Splash ad interface. Instances reach callers through the load listener on success.
 */
interface TDSplash : Ad<TDSplashEventListener> {

    /**
     * The splash view, to be added to the app's layout.
     */
    fun getAdView(): View

    companion object {
        /**
         * 广告加载
         */
        @JvmStatic
        fun load(unitId: String, request: TDSplashConfig, loadListener: TDSplashLoadListener) {
            TaskRunner.execute {
                SplashLoader(unitId, request, object : SplashLoader.SplashLoadListener {
                    override fun onLoaderLoadSuccess(bean: TDSplashBean) {
                        loadListener.onAdLoaded(SplashAd(bean, request).apply { renderBanner(bean) })
                    }

                    override fun onLoaderLoadFail(message: String, error: TDError) {
                        loadListener.onError(error)
                    }
                }).load()
            }
        }
    }
}
