/*
 * Native ad events, plus the template render result: a view or an error.
 */
package com.td.out

import com.td.core.TDError
import com.td.core.base.ad.BaseAdEventListener
import com.td.nativead.TDNativeView

interface TDNativeEventListener : BaseAdEventListener {
    fun onRenderSuccess(view: TDNativeView)

    fun onRenderFail(error: TDError)
}
