package com.td.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.td.common.view.BeautifulImageView
import com.td.pack.R

/**
 * The native ad's template view: icon, title, description, image, rating, call to action and ad
 * logo; a click anywhere on it, or on the call to action, is the ad's click.
 */
@SuppressLint("ViewConstructor")
class TDNativeView internal constructor(context: Context, internal val ad: NativeAdImpl) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.td_native_template, this)
        findViewById<BeautifulImageView>(R.id.td_iv_native_icon).setImageUrl(ad.getIcon())
        findViewById<TextView>(R.id.td_tv_native_title).text = ad.getTitle()
        findViewById<TextView>(R.id.td_tv_native_desc).text = ad.getDescription()
        findViewById<BeautifulImageView>(R.id.td_iv_native_media).setImageUrl(ad.bean.imageUrl)
        findViewById<RatingBar>(R.id.td_rb_native_rating).rating = ad.getRating().toFloat()
        val cta = findViewById<Button>(R.id.td_btn_native_cta).apply { text = ad.getCTAText() }
        val listener = ad.createEventListener()
        listOf(this, cta).forEach { it.setOnClickListener { listener.onAdClicked() } }
        ad.reportShown(this, listener)
    }
}
