package com.td.out

import com.td.core.base.composition.AdListener

/**
 * The app's listener of a TDBannerAdView.
 */
interface TDBannerAdListener : AdListener
