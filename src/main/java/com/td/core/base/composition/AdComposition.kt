package com.td.core.base.composition

import com.td.common.tools.TaskRunner
import com.td.core.TDError
import com.td.core.base.ad.Ad
import com.td.core.base.ad.BaseAd
import com.td.core.base.ad.BaseAdEventListener
import com.td.core.base.bean.AdBean
import com.td.core.base.load.BaseAdLoader

/**
 * An ad the app keeps: it loads through its loader, wraps the loaded bean in an ad whose events
 * it forwards to the app's listener.
 */
abstract class AdComposition<Bean : AdBean, L : BaseAdEventListener, A : Ad<L>, AL : AdListener> :
    BaseAdLoader.LoaderLoadListener<Bean>, BaseAdEventListener {

    @Volatile
    private var ad: A? = null
    private var listener: AL? = null

    abstract fun getLoader(): BaseAdLoader<Bean, *, *>

    /** The listener that the ad reports to. */
    abstract fun getEventForwardListener(): L

    abstract fun createAd(bean: Bean): A

    fun setListener(listener: AL) {
        this.listener = listener
    }

    fun getListener(): AL? = listener

    fun getAd(): A? = ad

    fun load() = TaskRunner.execute { getLoader().load() }

    /** True without an ad, or when its bean expired or it was fully shown. */
    fun isAdInvalid(): Boolean {
        val current = ad as? BaseAd<*, *, *> ?: return true
        return current.isShowFinished || !current.bean.isValid()
    }

    open fun destroy() {
        ad = null
        listener = null
    }

    override fun onLoaderLoadSuccess(bean: Bean) {
        ad = createAd(bean).also { it.eventListener = getEventForwardListener() }
        listener?.onAdLoaded()
    }

    override fun onLoaderLoadFail(message: String, error: TDError) {
        listener?.onError(error)
    }

    override fun onAdShowed() {
        listener?.onAdShowed()
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed()
    }

    override fun onAdClicked() {
        listener?.onAdClicked()
    }
}
