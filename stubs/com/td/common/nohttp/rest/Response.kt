/*
 * Stand-in for the HTTP library's response type that the SDK's callbacks receive: the answer's
 * code and body.
 */
package com.td.common.nohttp.rest

class Response<T>(private val code: Int, private val body: T?) {
    fun responseCode(): Int = code

    fun get(): T? = body
}
