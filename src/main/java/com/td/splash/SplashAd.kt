/*
 * Wraps a splash bean as a TDSplash ad. renderBanner builds the TDSplashView, and getAdView
 * returns it. The view reports clicks, visibility and dismissal back through createEventListener.
 * Each handler logs, sends a tracking event and forwards to the outer eventListener if it is set.
 * A full show also deletes the bean's cache row and calls finishShow.
 */
package com.td.splash

import android.view.View
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.TDSplashBean
import com.td.core.context.AppContext
import com.td.core.track.TrackManager
import com.td.out.TDSplash
import com.td.out.TDSplashConfig
import com.td.out.TDSplashEventListener

class SplashAd(bean: TDSplashBean, config: TDSplashConfig) :
    BaseAd<TDSplashBean, TDSplashConfig, TDSplashEventListener>(bean, config), TDSplash {

    private var splashView: TDSplashView? = null

    override fun renderBanner(bean: TDSplashBean) {
        // The view receives this ad so it can read the bean and call createEventListener.
        splashView = TDSplashView(AppContext.context, this)
    }

    /**
     * Each call builds a new handler, and the view calls this for every event, so handlers keep no
     * state between events.
     */
    override fun createEventListener() = object : SplashEventHandler() {

        override fun onAdShowed() {
            // The cached row is matched on both the bean's id and its unitId.
            val dbDeleted =
                Splashs.deleteByIdAndUnitId(bean.id, bean.unitId)
            LogUtil.d(
                "展示成功，删除splash缓存，删除结果为" + dbDeleted + "，" +
                        " placementId: " + bean.unitId + ", unitId: ${bean.id}"
            )
            LogUtil.i("splash on ad showed, placementId is ${bean.unitId}")
            TrackManager.track("EFFECTIVE_IMPRESSION", bean)
            // finishShow runs before the outer listener hears onAdShowed.
            finishShow()
            eventListener?.onAdShowed()
        }

        override fun onAdNotFullyShow() {
            // A partial show is tracked only as IMPRESSION: it keeps the cache row and does not
            // notify eventListener.
            TrackManager.track("IMPRESSION", bean)
        }

        override fun onAdShowedFail(error: TDError) {
            LogUtil.w("splash on ad showed failed, placementId is ${bean.unitId}")
            eventListener?.onAdShowedFail(error)
        }

        override fun onAdClicked() {
            LogUtil.i("splash on ad clicked, placementId is ${bean.unitId}")
            TrackManager.track("CLICK", bean)
            handleClick(AppContext.context)
            eventListener?.onAdClicked()
        }

        override fun onAdDismissed() {
            LogUtil.i("splash on ad dismissed, placementId is ${bean.unitId}")
            TrackManager.track("CLOSE", bean)
            eventListener?.onAdDismissed()
        }

    }
    override fun getAdView(): View {
        // Throws NullPointerException if renderBanner has not yet run, since only that method
        // assigns splashView.
        return splashView!!
    }
}
