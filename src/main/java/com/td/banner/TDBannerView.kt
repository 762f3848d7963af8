package com.td.banner

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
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

    /** Shows the ad's current bean in place. */
    fun refresh() = show()

    fun isShowing(): Boolean = isAttachedToWindow && isShown

    fun destroy() {
        removeAllViews()
    }

    private fun show() {
        val density = resources.displayMetrics.density
        layoutParams = LayoutParams((ad.bean.width * density).toInt(), (ad.bean.height * density).toInt())
        imageView.setImageUrl(ad.bean.imageUrl)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) post { reportShown() }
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
