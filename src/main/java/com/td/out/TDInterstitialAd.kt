/*
 * Wraps an interstitial for callers on top of `AdComposition`. This class supplies three things:
 * the loader, itself as the event forward listener, and a factory that turns a loaded bean into an
 * `InterstitialAdImpl`. `show()` checks the stored ad before displaying it.
 */
package com.td.out

import com.td.core.TDError
import com.td.core.base.composition.AdComposition
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDInterstitialBean
import com.td.interstitial.InterstitialAdImpl
import com.td.interstitial.InterstitialLoader

/**
 * 插屏广告封装
 * @param unitId 单元id
 * @param config 插屏广告配置信息
 */
class TDInterstitialAd(
    unitId: String,
    private val config: TDInterstitialConfig
) : AdComposition<TDInterstitialBean, TDInterstitialEventListener, TDInterstitial, TDInterstitialAdListener>(),
    TDInterstitialEventListener {

    private val loader = InterstitialLoader(unitId, config, this)

    override fun getLoader(): BaseAdLoader<TDInterstitialBean, *, *> {
        return loader
    }

    override fun getEventForwardListener(): TDInterstitialAd {
        return this
    }

    override fun createAd(bean: TDInterstitialBean): TDInterstitial {
        return InterstitialAdImpl(bean, config)
    }

    /**
     * 打开插屏广告
     */
    fun show() {
        val ad = getAd()
        // If no ad is stored yet, this reports `AD_IS_LOADING`. If `isAdInvalid()` is true, it
        // reports `AD_IS_INVALID`. Only when both checks pass is `show` called on the ad.
        when {
            ad == null -> {
                onAdShowedFail(TDError.AD_IS_LOADING)
            }
            isAdInvalid() -> {
                onAdShowedFail(TDError.AD_IS_INVALID)
            }
            else -> {
                ad.show()
            }
        }
    }

    override fun onAdShowedFail(error: TDError) {
        // If no listener is set, the failure is not delivered anywhere.
        getListener()?.onAdShowedFail(error)
    }

}
