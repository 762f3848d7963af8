package com.td.common.utils

import android.util.Log

/**
 * The SDK's log, under one tag.
 */
object LogUtil {
    private const val TAG = "TDSDK"

    fun d(msg: String) = Log.d(TAG, msg)

    fun i(msg: String) = Log.i(TAG, msg)

    fun w(msg: String) = Log.w(TAG, msg)

    fun e(msg: String) = Log.e(TAG, msg)
}
