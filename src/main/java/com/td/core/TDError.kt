package com.td.core

/**
 * Errors reported to the app's listeners, each with its message.
 */
enum class TDError(val msg: String) {
    SDK_HAS_NOT_BEEN_INITIALIZED("The SDK has not been initialized"),
    PLACEMENT_ID_IS_EMPTY("The placement id is empty"),
    AD_IS_LOADING("The ad is loading"),
    AD_NO_CONTENT("The ad server has no ad for this placement"),
    AD_REQUEST_TIMEOUT("The ad request timed out"),
    NETWORK_ERROR("Network error"),
    AD_IS_INVALID("The ad is invalid")
}
