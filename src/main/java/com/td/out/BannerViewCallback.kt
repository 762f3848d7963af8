package com.td.out

/**
 * Hands a loaded banner to the view that shows it.
 */
class BannerViewCallback(private val view: TDBannerAdView) {
    fun showBanner(banner: TDBanner) = view.showBanner(banner)
}
