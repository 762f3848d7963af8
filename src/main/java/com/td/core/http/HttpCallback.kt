package com.td.core.http

import com.td.common.nohttp.rest.Response

/**
 * Result of an HttpRequester call, told on the request's background thread.
 */
abstract class HttpCallback {
    /** HTTP 2xx with a body. */
    abstract fun onRequestSucceed(what: Int, data: String)

    /** Any other HTTP code, 204 included. */
    abstract fun onCodeError(what: Int, response: Response<String>?)

    /** No answer: an I/O failure. */
    abstract fun onRequestFailed(what: Int, response: Response<String>?)
}
