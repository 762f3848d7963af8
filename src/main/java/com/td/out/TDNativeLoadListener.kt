/*
 * Result of a native ad load: the loaded ad or an error.
 */
package com.td.out

import com.td.core.TDError

interface TDNativeLoadListener {
    fun onAdLoaded(ad: TDNative)

    fun onError(error: TDError)
}
