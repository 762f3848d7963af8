package com.td.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout

/**
 * The native ad's template view.
 */
@SuppressLint("ViewConstructor")
class TDNativeView internal constructor(context: Context, internal val ad: NativeAdImpl) : LinearLayout(context)
