/*
 * Defines the public native ad contract. It has accessors for the ad's text, rating, icon and
 * call-to-action, and methods that produce its logo and media views, render it by template, bind
 * caller views, and destroy it. The deprecated static `load` follows the same pattern as the other
 * formats. A block run through `TaskRunner.execute` starts a `NativeAdLoader` whose anonymous
 * listener is held in the shared `loading` set from construction until its first callback. On
 * success, the bean and config are wrapped in a `NativeAdImpl` for `onAdLoaded`; on failure, the
 * error goes to `onError`.
 */
package com.td.out

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.cache.entity.TDNativeBean
import com.td.nativead.NativeAdImpl
import com.td.nativead.NativeAdLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * 【TD跨层封装】框架 - 原生广告接口
 */
interface TDNative : Ad<TDNativeEventListener> {


    /**
     * 广告标题
     */
    fun getTitle(): String

    /**
     * 广告描述
     */
    fun getDescription(): String

    /**
     * 按模板渲染广告
     */
    @Deprecated(
        message = "DO NOT use this view directly. This is for internal use only.",
        replaceWith = ReplaceWith("TDBannerAdView.renderForTemplate(context)",
            "com.td.out.TDBannerAdView")
    )
    fun renderForTemplate(context: Context)

    /**
     * 获取Logo View（即有的视图是带有AdLogo）
     */
    fun getAdLogoView(context: Context): View

    /**
     * 评分
     */
    fun getRating(): Double

    /**
     * Icon
     */
    fun getIcon(): String

    /**
     *
     * CTA
     */
    fun getCTAText(): String

    /**
     * 绑定View
     */
    @Deprecated(
        message = "DO NOT use this view directly. This is for internal use only.",
        replaceWith = ReplaceWith("bindViewsForInteraction(container, creativeViews, dislikeView)",
            "com.td.out.TDBannerAdView")
    )
    /**
     * The Boolean result is passed through by `TDNativeAd.bindViewsForInteraction`, which also
     * returns false when no ad is loaded.
     */
    fun bindViewsForInteraction(
        container: ViewGroup,
        creativeViews: List<View>,
        dislikeView: View
    ): Boolean

    /**
     * 广告的媒体View
     */
    fun getMediaView(context: Context): View

    /**
     * 销毁广告
     */
    @Deprecated(
        message = "DO NOT invoke this method directly. This is for internal use only.",
        replaceWith = ReplaceWith("TDNativeAd.destroy()",
            "com.td.out.TDNativeAd")
    )
    fun destroy()

    /**
     * The annotation sits on the companion object itself, so any reference to `TDNative.load` gets
     * flagged as deprecated.
     */
    @Deprecated(
        message = "Please use TDNativeAd#load instead!",
        replaceWith = ReplaceWith("TDNativeAd.load()",
            "com.td.out.TDNativeAd")
    )
    companion object {
        /** Listeners of loads in progress, kept here because the loader holds its listener weakly. */
        private val loading = ConcurrentHashMap.newKeySet<Any>()

        /**
         * 加载广告
         * @param unitId 单元id
         * @param request 请求
         * @param loadListener 加载监听
         */
        @JvmStatic
        fun load(unitId: String, request: TDNativeConfig, loadListener: TDNativeLoadListener) {
            // `load` returns right away; results arrive later through `loadListener`.
            TaskRunner.execute {
                NativeAdLoader(unitId, request, object : NativeAdLoader.NativeLoadListener {
                    init {
                        // This runs during construction, so the listener is in the set before
                        // `NativeAdLoader.load()` starts.
                        loading += this
                    }

                    override fun onLoaderLoadSuccess(bean: TDNativeBean) {
                        loading -= this
                        // The ad is delivered without being rendered; rendering is left to the
                        // caller.
                        loadListener.onAdLoaded(NativeAdImpl(bean, request))
                    }

                    // The message is dropped, and only the TDError is forwarded.
                    override fun onLoaderLoadFail(message: String, error: TDError) {
                        loading -= this
                        loadListener.onError(error)
                    }
                }).load()
            }
        }
    }
}
