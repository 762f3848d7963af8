package com.td.interstitial

import android.app.Activity

class TDInterstitialImageActivity : Activity() {
    companion object {
        private var adImpl: InterstitialAdImpl? = null

        internal fun setStaticInterstitialAdImpl(ad: InterstitialAdImpl) {
            adImpl = ad
        }
    }
}
