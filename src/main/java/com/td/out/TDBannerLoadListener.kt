/*
 * Result of a banner load: the loaded ad or an error.
 */
package com.td.out

import com.td.core.TDError

interface TDBannerLoadListener {
    fun onAdLoaded(ad: TDBanner)

    fun onError(error: TDError)
}
