/*
 * Wraps one banner bean as a public TDBanner: it creates or refreshes the banner view, turns view
 * callbacks into tracking events, and drives automatic refresh. The view reports through the
 * listener built in createEventListener. Showing starts refreshLoader when the strategy is
 * refreshable, and detaching, dismissal or destroy stop it. Each successful refresh load replaces
 * the bean through updateBean and renders again, so an existing view is refreshed rather than
 * recreated. Once the banner is shown, its cache row is deleted.
 */
package com.td.banner

import android.view.View
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.cache.entity.TDBannerBean
import com.td.core.context.AppContext
import com.td.core.track.TrackManager
import com.td.out.TDBanner
import com.td.out.TDBannerConfig

internal class TDBannerAd(bean: TDBannerBean,
                          config: TDBannerConfig): BaseAd<TDBannerBean, TDBannerConfig, BaseAdEventListener>(bean, config), TDBanner {
    /*******************************************************************************************************************
     *                                                      view
     ******************************************************************************************************************/
    private var bannerView: TDBannerView? = null
    /*******************************************************************************************************************
     *                                                      refresh
     ******************************************************************************************************************/
    private val loadListener = object : BannerAdLoader.BannerLoaderListener {
        // updateBean runs before renderBanner, because on an existing view renderBanner calls
        // refresh() without passing the bean.
        override fun onLoaderLoadSuccess(bean: TDBannerBean) {
            LogUtil.d("banner刷新请求成功, placementId: ${bean.unitId} requestId: ${bean.id}")
            updateBean(bean)
            renderBanner(bean)
        }

        // A failed refresh is only logged with the ad's current bean ids, and the displayed banner
        // stays as it is.
        override fun onLoaderLoadFail(message: String, error: TDError) {
            LogUtil.w("banner刷新请求失败, placementId: ${bean.unitId} requestId: ${bean.id}")
        }
    }
    // 是否进行刷新，由自动刷新广告加载器进行
    private val refreshLoader: BannerRefreshLoader = BannerRefreshLoader(1000L * (getStrategy()?.refreshPacing ?: 5),
            bean.unitId, config, loadListener, {
        // The interval is refreshPacing seconds times 1000, so 30 gives 30000 ms, and it is 5000
        // ms when there is no strategy. This interceptor returns true when bannerView is null or
        // is not showing.
        bannerView?.isShowing() != true
    })

    override fun renderBanner(bean: TDBannerBean) {
        val view = bannerView
        // The first render creates the view and hands it this ad, and later renders refresh that
        // same view in place.
        if (view == null) {
            bannerView = TDBannerView(AppContext.context, this)
        } else {
            view.refresh()
        }
    }

    override fun createEventListener(): BannerEventListener {
        return object : BannerEventListener {

            /**
             * This callback only tracks; it neither forwards to eventListener nor touches refresh.
             */
            override fun onAdNotFullyShow() {
                // 发送可见事件
                TrackManager.track("IMPRESSION", bean)
            }

            override fun onAdDetachedFromWindow() {
                // Leaving the window stops refresh, and only onAdNotFirstTimeShown or onAdShowed
                // start it again.
                refreshLoader.stopRefresh()
            }

            override fun onAdNotFirstTimeShown() {
                // 尝试主动激活刷新
                getStrategy()?.also { strategyBean ->
                    if (strategyBean.refreshable()) {
                        // Refresh restarts only when a strategy exists and is refreshable; a null
                        // strategy leaves it off.
                        refreshLoader.startRefresh()
                    }
                }
            }

            override fun onAdShowed() {
                // 展示成功开始刷新请求
                getStrategy()?.also { strategyBean ->
                    if (strategyBean.refreshable()) {
                        refreshLoader.startRefresh()
                    }
                }

                // 一旦展示成功就删除缓存
                val result = TDBannerDao.deleteByIdAndUnitId(bean.id, bean.unitId)
                // result is false when no row matched this id and unit id, for example when it was
                // already deleted.
                LogUtil.d("展示成功，删除banner缓存，删除结果为$result， placementId: ${bean.unitId}, unitId: ${bean.id}")

                LogUtil.i("banner on ad showed, placementId is ${bean.unitId}")
                // 发送有效可见事件
                TrackManager.track("EFFECTIVE_IMPRESSION", bean)
                // The outer listener is called last, after refresh has started, the cache row has
                // been deleted and both events have been tracked.
                eventListener?.onAdShowed()

            }

            override fun onAdDismissed() {
                // Refresh stops before CLOSE is tracked and the dismissal is forwarded.
                refreshLoader.stopRefresh()
                LogUtil.i("banner on ad dismissed, placementId is ${bean.unitId}")
                // 发送不可见事件
                TrackManager.track("CLOSE", bean)
                eventListener?.onAdDismissed()

            }

            override fun onAdClicked() {
                LogUtil.i("banner on ad clicked, placementId is ${bean.unitId}")
                // 发送点击事件
                TrackManager.track("CLICK", bean)
                eventListener?.onAdClicked()

            }
        }

    }
    /*******************************************************************************************************************
     *                                                      TDBanner
     ******************************************************************************************************************/
    override val adWidth: Double get() {
        // The bean's width and height are exposed as Double values.
        return bean.width.toDouble()
    }

    override val adHeight: Double get() {
        return bean.height.toDouble()
    }

    @Deprecated("DO NOT use this view directly. This is for internal use only.", ReplaceWith("TDBannerAdView", "com.td.out.TDBannerAdView"))
    override val adView: View get() {
        // Reading this before renderBanner has created the view throws a NullPointerException.
        return bannerView!!
    }

    @Deprecated("DO NOT invoke this method directly. This is for internal use only.")
    override fun destroy() {
        // Refresh stops first, then the view is destroyed if it exists; bannerView keeps its
        // reference afterwards.
        refreshLoader.stopRefresh()
        bannerView?.destroy()

    }


}
