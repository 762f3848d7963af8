/*
 * Implements the reward video ad on top of the generic base ad. Showing it records a show event,
 * hands this instance to the player activity and launches that activity. The event listener
 * created here calls back in to read the strategy and outer listener, and to post feedback and
 * reward-callback requests. Both requests take their URL from the current strategy in
 * SettingManager and are skipped silently when no strategy is set.
 */
package com.td.rewardvideo

import android.content.Intent
import com.td.core.base.ad.BaseAd
import com.td.core.cache.entity.StrategyBean
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.core.context.AppContext
import com.td.core.http.HttpRequester
import com.td.core.http.ParamsEncoder
import com.td.core.setting.SettingManager
import com.td.core.track.TrackManager
import com.td.out.TDRewardVideo
import com.td.out.TDRewardVideoConfig
import com.td.out.TDRewardVideoEventListener

class RewardVideoAdImpl(bean: TDRewardVideoBean, config: TDRewardVideoConfig) : BaseAd<TDRewardVideoBean, TDRewardVideoConfig, TDRewardVideoEventListener>(bean, config), TDRewardVideo {

    override fun createEventListener() = RewardVideoEventListenerImpl(this)

    override fun validateBean(bean: TDRewardVideoBean) = Unit

    override fun show() {
        TrackManager.track("AD_SHOW", bean)
        // The instance is passed statically because an Intent cannot carry this object, and it is
        // set before startActivity so it is in place when the activity launches.
        TDRewardVideoActivity.setStaticRewardVideoAdImpl(this)
        val app = AppContext.context
        val intent = Intent(app, TDRewardVideoActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
    }

    @Deprecated("Always return true once you obtain the TDRewardVideo instance.")
    override fun isReady() = true

    // Exposes the protected base members to the event listener
    internal fun getStrategyBean(): StrategyBean? = getStrategy()

    internal fun getAdListener() = eventListener

    internal fun sendFeedback(reason: Int) {
        val strategyBean = SettingManager.strategyBean ?: return
        val url = strategyBean.feedbackUrl
        val params = hashMapOf<String, Any>(
                "requestId" to bean.id
        )
        // Reason codes 0 to 3 each name a flag that is sent as 1, so reason 2 posts requestId plus
        // misleading=1.
        val cause = when (reason) {
            0 -> "notPlaying"
            1 -> "soundProblems"
            2 -> "misleading"
            3 -> "fraud"
            else -> ""
        }
        params[cause] = 1
        HttpRequester.post(url, ParamsEncoder.encode(params), FeedbackRequestCallback())
    }

    /**
     * Asks the server to confirm the reward: onSuccess runs on a successful post, onFailure on a
     * request or code error, and neither runs when no strategy is set.
     */
    internal fun reportCallback(onSuccess: () -> Unit, onFailure: () -> Unit) {
        val strategyBean = SettingManager.strategyBean ?: return
        val url = strategyBean.callbackUrl
        val params = hashMapOf<String, Any>(
                "requestId" to bean.id,
                "placementId" to bean.unitId,
                "userId" to config.userId
        )
        HttpRequester.post(url, ParamsEncoder.encode(params), CallbackRequestCallback(onSuccess, onFailure))
    }

}
