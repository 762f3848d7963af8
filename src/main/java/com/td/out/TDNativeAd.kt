/*
 * Wraps a native ad for callers on top of `AdComposition`, supplying a `NativeAdLoader` built with
 * this object as its listener and a factory that creates a `NativeAdImpl` from a loaded bean.
 * `renderType` is copied from the config once, at construction. Template rendering and view
 * binding both need a stored ad. When none exists, each reports `AD_IS_LOADING` through
 * `onRenderFail`, and binding also returns false.
 */
package com.td.out

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.td.core.TDError
import com.td.core.base.composition.AdComposition
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDNativeBean
import com.td.nativead.NativeAdImpl
import com.td.nativead.NativeAdLoader
import com.td.nativead.TDNativeView

/**
 * Native广告的封装
 */
class TDNativeAd(
    unitId: String,
    private val config: TDNativeConfig
) : AdComposition<TDNativeBean, TDNativeEventListener, TDNative, TDNativeAdListener>(),
    TDNativeEventListener {

    /**
     * 渲染类型
     */
    val renderType: TDNativeConfig.NativeType = config.nativeType

    /**
     * 广告加载器
     */
    private val loader: BaseAdLoader<TDNativeBean, *, *> = NativeAdLoader(
        unitId,
        config,
        this
    )

    override fun getLoader(): BaseAdLoader<TDNativeBean, *, *> {
        return loader
    }

    override fun getEventForwardListener(): TDNativeAd {
        return this
    }

    override fun createAd(bean: TDNativeBean): TDNative {
        return NativeAdImpl(bean, config)
    }

    /**
     * Render results from the ad are relayed to the caller's listener; if no listener is set, they
     * are dropped.
     */
    override fun onRenderSuccess(view: TDNativeView) {
        getListener()?.onRenderSuccess(view)
    }

    override fun onRenderFail(error: TDError) {
        getListener()?.onRenderFail(error)
    }

    /**
     * 按模板渲染广告
     */
    fun renderForTemplate(context: Context) {
        val ad = getAd()
        when {
            ad == null -> {
                onRenderFail(TDError.AD_IS_LOADING)
            }
            else -> {
                ad.renderForTemplate(context)
            }
        }
    }

    /**
     * 绑定View
     */
    fun bindViewsForInteraction(
        container: ViewGroup,
        creativeViews: List<View>,
        dislikeView: View
    ): Boolean {
        val ad = getAd()
        return when {
            ad == null -> {
                // The failure is reported through the render-fail callback even though this is a
                // binding call.
                onRenderFail(TDError.AD_IS_LOADING)
                false
            }
            else -> {
                ad.bindViewsForInteraction(container, creativeViews, dislikeView)
            }
        }
    }

    /**
     * 销毁广告
     */
    override fun destroy() {
        // The stored ad, if present, is destroyed before the base class runs its own teardown.
        getAd()?.destroy()
        super.destroy()
    }


}
