package com.td.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.td.common.view.BeautifulImageView
import com.td.core.base.ad.BaseAd
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.cache.entity.TDNativeBean
import com.td.out.TDNative
import com.td.out.TDNativeConfig
import com.td.out.TDNativeEventListener

internal class NativeAdImpl(bean: TDNativeBean, config: TDNativeConfig) :
    BaseAd<TDNativeBean, TDNativeConfig, TDNativeEventListener>(bean, config), TDNative {

    override fun createEventListener(): BaseAdEventListener = eventListener!!

    override fun getTitle(): String = bean.title

    override fun getDescription(): String = bean.description

    override fun getRating(): Double = bean.rating

    override fun getIcon(): String = bean.icon

    override fun getCTAText(): String = bean.ctaText

    @Deprecated("DO NOT use this view directly. This is for internal use only.")
    override fun renderForTemplate(context: Context) {
        eventListener?.onRenderSuccess(TDNativeView(context, this))
    }

    override fun getAdLogoView(context: Context): View = View(context)

    override fun getMediaView(context: Context): View = BeautifulImageView(context).apply { setImageUrl(bean.imageUrl) }

    @Deprecated("DO NOT use this view directly. This is for internal use only.")
    override fun bindViewsForInteraction(container: ViewGroup, creativeViews: List<View>, dislikeView: View): Boolean = false

    @Deprecated("DO NOT invoke this method directly. This is for internal use only.")
    override fun destroy() {}
}
