package com.td.core.base.ad

import android.content.Context
import com.td.common.utils.UriOpener
import com.td.core.base.bean.AdBean
import com.td.core.base.load.AdConfig
import com.td.core.cache.entity.StrategyBean
import com.td.core.setting.SettingManager

/**
 * A loaded ad: its bean and config, the app's listener, and the hooks each ad type fills in.
 * The constructor calls no open member; the render hook runs where the ad is handed out.
 */
abstract class BaseAd<Bean : AdBean, Config : AdConfig, L : BaseAdEventListener>(
    bean: Bean,
    protected val config: Config
) : Ad<L> {
    var bean: Bean = bean
        private set

    override var eventListener: L? = null

    /** True once the ad has been fully shown; it can't be shown again. */
    var isShowFinished = false
        private set

    /** The internal handler that the ad's views or activities report to. */
    abstract fun createEventListener(): Any

    /** Checks a bean before it replaces the current one. */
    open fun validateBean(bean: Bean) {}

    /** Builds or refreshes the ad's view for the bean. */
    open fun renderBanner(bean: Bean) {}

    fun updateBean(bean: Bean) {
        validateBean(bean)
        this.bean = bean
    }

    protected fun getStrategy(): StrategyBean? = SettingManager.strategyBean

    fun finishShow() {
        isShowFinished = true
    }

    /** Opens the bean's click url. */
    fun handleClick(context: Context) = UriOpener.open(context, bean.clickUrl)
}
