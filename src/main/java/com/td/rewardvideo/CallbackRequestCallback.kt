/*
 * Adapts the HTTP callback to two plain lambdas: a successful request runs onSuccess, while both a
 * request failure and a code error run onFailure.
 */
package com.td.rewardvideo

import com.td.common.nohttp.rest.Response
import com.td.core.http.HttpCallback

class CallbackRequestCallback(private val onSuccess: () -> Unit, private val onFailure: () -> Unit) : HttpCallback() {
    override fun onRequestSucceed(requestCode: Int, data: String) {
        onSuccess()
    }

    override fun onRequestFailed(what: Int, response: Response<String>?) {
        onFailure()
    }

    override fun onCodeError(what: Int, response: Response<String>?) {
        onFailure()
    }
}
