package com.td.banner

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.td.common.ext.isOnScreen
import com.td.common.ext.isVisibleAtLeast
import com.td.common.utils.UriOpener
import com.td.common.view.BeautifulImageView

/**
 * The banner's own view: the ad's image at the ad's size, reporting to the ad's listener.
 */
@SuppressLint("ViewConstructor")
internal class TDBannerView(context: Context, private val ad: TDBannerAd) : FrameLayout(context) {
    private val listener = ad.createEventListener()
    private val imageView = BeautifulImageView(context)
    private var shownOnce = false

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageView.setOnClickListener {
            UriOpener.open(context, ad.bean.clickUrl)
            listener.onAdClicked()
        }
        show()
    }

    /** Shows the ad's current bean in place; its first showing is reported as for a new ad. */
    fun refresh() {
        shownOnce = false
        show()
        post { reportShown() }
    }

    fun isShowing(): Boolean = isAttachedToWindow && isShown

    fun destroy() {
        removeAllViews()
    }

    private fun show() {
        val density = resources.displayMetrics.density
        val params = layoutParams ?: LayoutParams(0, 0)
        // A banner stretched by TDBannerAdView.matchParent() stays stretched.
        if (params.width != LayoutParams.MATCH_PARENT) {
            params.width = (ad.bean.width * density).toInt()
            params.height = (ad.bean.height * density).toInt()
        }
        layoutParams = params
        imageView.setImageUrl(ad.bean.imageUrl)
    }

    /** Each attach is a showing; the post runs once the view is laid out. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { reportShown() }
    }

    private fun reportShown() {
        if (!isShowing()) return
        when {
            shownOnce -> listener.onAdNotFirstTimeShown()
            isVisibleAtLeast(0.5f) && isOnScreen() -> {
                shownOnce = true
                listener.onAdShowed()
            }
            else -> listener.onAdNotFullyShow()
        }
    }

    override fun onDetachedFromWindow() {
        listener.onAdDetachedFromWindow()
        listener.onAdDismissed()
        super.onDetachedFromWindow()
    }
}
