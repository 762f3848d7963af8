/*
 * Provides a `FrameLayout` that hosts a banner and hands its whole lifecycle to a
 * `BannerAdController`. The view passes itself to the controller twice, as loader listener and as
 * event listener, so every load result and show, dismiss or click event that reaches this view is
 * sent straight back to the controller. A `BannerViewCallback` built on this view is also passed
 * to the controller. `showBanner` is where an ad view becomes a child. `fillParent` decides
 * whether that child is stretched to this container.
 */
package com.td.out

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.td.banner.BannerAdController
import com.td.common.utils.ViewUtils
import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDBannerBean

/**
 * Banner 广告的视图封装
 * @param context Context
 * @param unitId 单元Id
 * @param config Banner配置信息
 */
@SuppressLint("ViewConstructor")
class TDBannerAdView(
    context: Context,
    private val unitId: String,
    config: TDBannerConfig,
) : FrameLayout(context),
    BaseAdLoader.LoaderLoadListener<TDBannerBean>,
    BaseAdEventListener {

    /**
     * 横幅广告加载器控制器
     */
    private val loader = BannerAdController(
        unitId,
        config,
        BannerViewCallback(this),
        this,
        this
    )

    /**
     * 是否广告填充满了父布局
     */
    private var fillParent = false

    /**
     * Both dimensions start as `WRAP_CONTENT`; `matchParent()` replaces these params.
     */
    init {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * 显示Banner
     */
    internal fun showBanner(banner: TDBanner) {
        // Removing the previous child first keeps at most one ad view inside this container.
        removeAllViews()
        // An Android view can have only one parent, and `addView` throws `IllegalStateException`
        // otherwise, so the ad view is first detached from any earlier container.
        ViewUtils.removeFromParent(banner.adView)
        // With `fillParent` set, the ad view is added with `MATCH_PARENT` params; otherwise it is
        // added without explicit params.
        if (fillParent) {
            addView(banner.adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            addView(banner.adView)
        }
    }

    /**
     * 设置监听
     */
    fun setListener(listener: TDBannerAdListener) {
        loader.setListener(listener)
    }

    /**
     * 加载Banner广告
     */
    fun load() {
        loader.load()
    }

    /**
     * 销毁Banner广告
     */
    fun destroy() {
        // The current banner, if there is one, is destroyed first, then the controller.
        loader.currentBanner()?.destroy()
        loader.destroy()
    }

    /**
     * 返回当前广告是否包含可展示的Banner
     */
    fun isReady(): Boolean {
        return loader.isReady()
    }

    //======================starts Loader callback ========================//
    override fun onLoaderLoadSuccess(bean: TDBannerBean) {
        // Load results arrive here because this view was given to the controller as its loader
        // listener, and they are handed back to it unchanged.
        loader.onLoaderLoadSuccess(bean)
    }

    override fun onLoaderLoadFail(message: String, error: TDError) {
        loader.onLoaderLoadFail(message, error)
    }
    //======================ends Loader callback ========================//

    //======================starts Banner callback ========================//
    override fun onAdShowed() {
        loader.onAdShowed()
    }

    override fun onAdDismissed() {
        loader.onAdDismissed()
    }

    override fun onAdClicked() {
        loader.onAdClicked()
    }
    //======================ends Banner callback ========================//

    fun matchParent() {
        // The flag also affects banners shown later through `showBanner`, not just the one
        // currently attached.
        fillParent = true
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val banner = loader.currentBanner()
        if (banner != null) {
            banner.adView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        // Requesting layout applies the replaced params on both this view and the current ad view.
        requestLayout()
    }
}
