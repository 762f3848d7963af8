package com.td.core.http

import android.os.Build
import com.td.core.context.AppContext
import org.json.JSONObject

/**
 * Request bodies: JSON whose keys are the parameters' names.
 */
object ParamsEncoder {
    fun encode(params: Map<String, Any>): String = JSONObject(params).toString()

    /**
     * Parameters sent with every request.
     */
    fun commonParams(): MutableMap<String, Any> = hashMapOf(
        "os" to "android",
        "osVersion" to Build.VERSION.SDK_INT,
        "packageName" to AppContext.context.packageName,
        "timestamp" to System.currentTimeMillis()
    )
}
