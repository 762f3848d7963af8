/*
 * Receives the outcome of a feedback request and ignores it, since success, failure and code error
 * all do nothing.
 */
package com.td.rewardvideo

import com.td.common.nohttp.rest.Response
import com.td.core.http.HttpCallback

class FeedbackRequestCallback : HttpCallback() {
    override fun onRequestSucceed(requestCode: Int, data: String) {

    }

    override fun onRequestFailed(what: Int, response: Response<String>?) {

    }

    override fun onCodeError(what: Int, response: Response<String>?) {

    }
}
