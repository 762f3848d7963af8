package com.td.core.context

import android.content.Context

/**
 * The application context kept by TDSDK.init.
 */
object AppContext {
    lateinit var context: Context
}
