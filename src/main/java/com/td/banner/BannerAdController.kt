/*
 * Loads banners off the caller's thread through a BannerAdLoader. When onLoaderLoadSuccess is
 * called, it wraps the bean in a TDBannerAd, renders it, keeps it as the current banner, hands it
 * to the view callback and then tells the app's listener. Failures and the ad's show, dismiss and
 * click events go to the app's listener only if one is set. destroy drops both the banner and the
 * listener, so later callbacks reach no one.
 */
package com.td.banner

import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDBannerBean
import com.td.out.BannerViewCallback
import com.td.out.TDBanner
import com.td.out.TDBannerAdListener
import com.td.out.TDBannerConfig

/**
 * Loads the banners of a TDBannerAdView, hands each to the view, and tells the app's listener.
 */
internal class BannerAdController(
    unitId: String,
    private val config: TDBannerConfig,
    private val viewCallback: BannerViewCallback,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDBannerBean>,
    private val eventListener: BaseAdEventListener
) {
    private val loader = BannerAdLoader(unitId, config, loaderListener)
    private var listener: TDBannerAdListener? = null
    private var banner: TDBannerAd? = null

    fun setListener(listener: TDBannerAdListener) {
        this.listener = listener
    }

    /**
     * Returns at once; the load itself runs on TaskExecutor's background pool.
     */
    fun load() = TaskRunner.execute { loader.load() }

    fun currentBanner(): TDBanner? = banner

    /**
     * True from the first successful load until destroy.
     */
    fun isReady(): Boolean = banner != null

    fun destroy() {
        banner = null
        listener = null
    }

    fun onLoaderLoadSuccess(bean: TDBannerBean) {
        // The event listener is set and the banner rendered before the ad is stored and shown, so
        // the view never gets an ad without them.
        val ad = TDBannerAd(bean, config)
        ad.eventListener = eventListener
        ad.renderBanner(bean)
        banner = ad
        viewCallback.showBanner(ad)
        // The app hears onAdLoaded only after the view already has the banner.
        listener?.onAdLoaded()
    }

    fun onLoaderLoadFail(message: String, error: TDError) {
        // message is not passed on; the app gets only the TDError.
        listener?.onError(error)
    }

    fun onAdShowed() {
        listener?.onAdShowed()
    }

    fun onAdDismissed() {
        listener?.onAdDismissed()
    }

    fun onAdClicked() {
        listener?.onAdClicked()
    }
}
