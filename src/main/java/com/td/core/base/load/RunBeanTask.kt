package com.td.core.base.load

import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.base.bean.AdBean

/**
 * Hands a bean to its success callback; a failure there drops the bean as AD_NO_CONTENT.
 */
class RunBeanTask<Bean : AdBean>(
    private val failCallback: (TDError, Boolean) -> Unit,
    private val successCallback: (Bean) -> Unit,
    private val bean: Bean
) : Runnable {
    override fun run() {
        try {
            successCallback(bean)
        } catch (e: RuntimeException) {
            LogUtil.e("deliver bean ${bean.id} failed: $e")
            failCallback(TDError.AD_NO_CONTENT, false)
        }
    }
}
