/*
 * Stand-in for the HTTP library's response type that the SDK's callbacks receive: the answer's
 * code.
 */
package com.td.common.nohttp.rest

class Response<T>(private val code: Int) {
    fun responseCode(): Int = code
}
