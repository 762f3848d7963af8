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

    override fun prepare(bean: TDSplashBean) {
        splashView = TDSplashView(AppContext.getContext(), this)
    }

    override fun createEventHandler() = object : SplashEventHandler() {

        override fun onAdShowed() {
            // The shown bean is removed from the cache before anyone is notified, so it is not
            // served again.
            val dbDeleted =
                Splashs.delete(getBean().getId(), getBean().getUnitId())
            LogUtil.d(
                "展示成功，删除splash缓存，删除结果为" + dbDeleted + "，" +
                        " placementId: " + getBean().getUnitId() + ", unitId: ${getBean().getId()}"
            )
            LogUtil.i("splash on ad showed, placementId is ${getBean().getUnitId()}")
            TrackManager.track("EFFECTIVE_IMPRESSION", getBean())
            finishShow()
            eventListener?.onAdShowed()
        }

        // A partial view is only tracked as IMPRESSION. It does not delete the cache entry, call
        // finishShow or notify the listener.
        override fun onAdNotFullyShow() {
            TrackManager.track("IMPRESSION", getBean())
        }

        override fun onAdShowedFail(error: TDError) {
            LogUtil.w("splash on ad showed failed, placementId is ${getBean().getUnitId()}")
            eventListener?.onAdShowedFail(error)
        }

        override fun onAdClicked() {
            LogUtil.i("splash on ad clicked, placementId is ${getBean().getUnitId()}")
            TrackManager.track("CLICK", getBean())
            handleClick(AppContext.getContext())
            eventListener?.onAdClicked()
        }

        override fun onAdDismissed() {
            LogUtil.i("splash on ad dismissed, placementId is ${getBean().getUnitId()}")
            TrackManager.track("CLOSE", getBean())
            eventListener?.onAdDismissed()
        }

    }
    /**
     * splashView is set only in prepare, so calling this before prepare throws.
     */
    override fun getAdView(): View {
        return splashView!!
    }
}
