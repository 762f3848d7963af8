/*
 * Backs a loaded native ad: the getters read the bean, and there are two ways to show it, both
 * leading to the same kind of event listener. renderForTemplate builds a TDNativeView and passes
 * it to the app's listener, while bindViewsForInteraction wires the app's own views instead. In
 * both cases reportShown turns the first on-screen draw into the show event, which removes the ad
 * from the NativeAds cache and tracks it. destroy only clears the click listeners of views bound
 * through bindViewsForInteraction.
 */
package com.td.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.td.common.ext.isOnScreen
import com.td.common.view.BeautifulImageView
import com.td.core.TDError
import com.td.core.base.ad.BaseAd
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.cache.entity.TDNativeBean
import com.td.core.context.AppContext
import com.td.core.track.TrackManager
import com.td.out.TDNative
import com.td.out.TDNativeConfig
import com.td.out.TDNativeEventListener
import com.td.pack.R

internal class NativeAdImpl(bean: TDNativeBean, config: TDNativeConfig) :
    BaseAd<TDNativeBean, TDNativeConfig, TDNativeEventListener>(bean, config), TDNative {

    /** The app's views bound by bindViewsForInteraction; destroy unbinds them. */
    private val boundViews = mutableListOf<View>()

    /**
     * TDNativeView and the bound views report here: events are tracked, the shown ad leaves the
     * cache, then eventListener is told.
     */
    override fun createEventListener() = object : BaseAdEventListener {
        override fun onAdShowed() {
            NativeAds.deleteByIdAndUnitId(bean.id, bean.unitId)
            TrackManager.track("EFFECTIVE_IMPRESSION", bean)
            eventListener?.onAdShowed()
        }

        override fun onAdDismissed() {
            TrackManager.track("CLOSE", bean)
            eventListener?.onAdDismissed()
        }

        override fun onAdClicked() {
            TrackManager.track("CLICK", bean)
            // The click is tracked first, then the ad handles it with the application context.
            handleClick(AppContext.context)
            eventListener?.onAdClicked()
        }
    }

    /** Reports the view's first draw on screen as shown. */
    fun reportShown(view: View, handler: BaseAdEventListener) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Pre-draw fires on every frame, and the listener stays until a draw happens with
                // the view on screen, so each reportShown call reports a show at most once.
                if (view.isOnScreen()) {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    handler.onAdShowed()
                }
                // Returning true lets every draw go ahead; the listener only observes.
                return true
            }
        })
        // An already drawn view draws again, so it is checked too.
        view.invalidate()
    }

    override fun getTitle(): String = bean.title

    override fun getDescription(): String = bean.description

    override fun getRating(): Double = bean.rating

    override fun getIcon(): String = bean.icon

    override fun getCTAText(): String = bean.ctaText

    @Deprecated("DO NOT use this view directly. This is for internal use only.")
    override fun renderForTemplate(context: Context) {
        // Any exception while building the view becomes onRenderFail with AD_IS_INVALID.
        runCatching { TDNativeView(context, this) }
            .onSuccess { eventListener?.onRenderSuccess(it) }
            .onFailure { eventListener?.onRenderFail(TDError.AD_IS_INVALID) }
    }

    override fun getAdLogoView(context: Context): View = TextView(context).apply { setText(R.string.td_native_ad) }

    override fun getMediaView(context: Context): View = BeautifulImageView(context).apply { setImageUrl(bean.imageUrl) }

    @Deprecated("DO NOT use this view directly. This is for internal use only.")
    override fun bindViewsForInteraction(container: ViewGroup, creativeViews: List<View>, dislikeView: View): Boolean {
        // One listener serves all the bound views, so their clicks, the dismissal and the show
        // report share the same tracking.
        val handler = createEventListener()
        creativeViews.forEach { it.setOnClickListener { handler.onAdClicked() } }
        dislikeView.setOnClickListener { handler.onAdDismissed() }
        // Kept so destroy can remove their click listeners; calling this again adds more views and
        // starts another show report.
        boundViews += creativeViews + dislikeView
        reportShown(container, handler)
        return true
    }

    @Deprecated("DO NOT invoke this method directly. This is for internal use only.")
    override fun destroy() {
        boundViews.forEach { it.setOnClickListener(null) }
        boundViews.clear()
    }
}
