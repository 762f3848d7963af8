/*
 * Loads an ad for one unit id. load() claims the unit by setting its shared state to PROGRESS,
 * then serves a valid cached bean from the Dao or posts a bid request, parses the reply and saves
 * it. Either way the bean goes through deliverBean, whose callbacks lead to onLoadSuccess or
 * onLoadFailed, while a scheduled timeout may call onLoadTimeout instead. These three finishers
 * race through compareAndSetState from LoadStateManager, so once the unit reaches SUCCESS, FAIL or
 * TIMEOUT, later finishers return early. Both state and locks are keyed by unit id in static maps,
 * so loaders for the same unit share them.
 */
package com.td.core.base.load

import com.td.common.nohttp.rest.Response
import com.td.common.tools.ContextExecutor
import com.td.common.tools.TaskExecutor
import com.td.common.utils.LogUtil
import com.td.core.TDError
import com.td.core.TDSDK
import com.td.core.base.LoadScheduler
import com.td.core.base.bean.AdBean
import com.td.core.constants.TDStatus
import com.td.core.context.AppContext
import com.td.core.http.HttpCallback
import com.td.core.http.HttpRequester
import com.td.core.http.ParamsEncoder
import com.td.core.setting.SettingManager
import com.td.core.track.TrackManager
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The Dao is typed to the same Bean that parseBean returns, so a parsed bean can be saved and
 * later found by unit id.
 */
abstract class BaseAdLoader<Bean : AdBean, Config : AdConfig, Dao : AdDao<Bean>>(
    private val unitId: String,
    private val config: Config,
    loaderListener: LoaderLoadListener<Bean>
) : LoadStateManager() {
    companion object {
        /**
         * Shared by every loader instance, so loaders built for the same unit id synchronize on
         * one lock object; getOrPut on a concurrent map returns the single value stored for that
         * key.
         */
        val lockMap = ConcurrentHashMap<String, Any>()
    }

    /**
     * Held weakly so the loader does not keep the listener alive; once it is collected, every
     * listener call below is skipped and the outcome is dropped.
     */
    private val listenerRef = WeakReference(loaderListener)
    /**
     * Read only through isEnabled, which subclasses may override to make deliverBean skip
     * runInContext.
     */
    private val enabled: Boolean = true

    /**
     * 获取当前广告id用的锁
     *
     */
    private fun lockFor(unitId: String): Any =
        lockMap.getOrPut(unitId) { Any() }

    /**
     * 分发广告对象
     *
     */
    private fun dispatchLoad(ad: Bean) {
        // Both callbacks cancel the unit's timeout before finishing; if the timer already fired,
        // the state is TIMEOUT and the finisher returns early.
        deliverBean(ad, { bean ->
            cancelTimeout()
            onLoadSuccess(bean)
        }) { error, keepCache ->
            cancelTimeout()
            if (!keepCache) {
                // Unless the failure asks to keep the cache, the bean is removed so the next
                // load() does not serve it again.
                getDao().deleteByIdAndUnitId(ad.id, ad.unitId)
            }
            // ad.id is passed as the request id, so the failure is tracked against the bean's id.
            onLoadFailed(error, ad.id)
        }
    }

    /**
     * 请求广告网络接口
     *
     */
    private fun requestFromNetwork() {
        // The bid URL comes from the strategy; without it the load fails before any request id,
        // tracking or timer exists.
        val strategy = SettingManager.strategyBean
        if (strategy == null) {
            onLoadFailed(TDError.SDK_HAS_NOT_BEEN_INITIALIZED)
            return
        }
        val requestId = newRequestId()
        TrackManager.trackRequestEvent("REQUEST", unitId, requestId)
        // The timer starts before the POST so the timeout covers the whole round trip; every
        // callback below cancels it.
        startTimeout(requestId)

        HttpRequester.post(
            url = strategy.bidUrl,
            param = ParamsEncoder.encode(buildRequestParams(requestId)),
            callback = object : HttpCallback() {
                override fun onRequestSucceed(what: Int, data: String) {
                    // Parsing, tracking and the Dao write are moved off the HTTP callback onto
                    // TaskExecutor.
                    TaskExecutor.execute {
                        val bean = parseBean(data)
                        TrackManager.track("RESPONSE", bean)
                        // A bean failing isValid is neither saved nor delivered; the load ends as
                        // AD_NO_CONTENT.
                        if (!bean.isValid()) {
                            cancelTimeout()
                            onLoadFailed(TDError.AD_NO_CONTENT, requestId)
                            return@execute
                        }
                        // Saved before delivery, so a failure with keepCache true leaves it for
                        // the next load(), while keepCache false deletes it again in dispatchLoad.
                        getDao().save(bean, bean.id, bean.unitId)
                        dispatchLoad(bean)
                    }
                }

                override fun onCodeError(what: Int, response: Response<String>?) {
                    cancelTimeout()
                    // HTTP 204 means the server had no ad and maps to AD_NO_CONTENT; any other
                    // code, or a null response, becomes NETWORK_ERROR.
                    if (response?.responseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                        onLoadFailed(TDError.AD_NO_CONTENT, requestId)
                    } else {
                        onLoadFailed(TDError.NETWORK_ERROR, requestId)
                    }
                }

                override fun onRequestFailed(what: Int, response: Response<String>?) {
                    cancelTimeout()
                    onLoadFailed(TDError.NETWORK_ERROR, requestId)
                }
            }
        )
    }

    /**
     * 从缓存加载广告对象
     *
     * @return 缓存内可用的广告对象，不存在或过期返回 null
     */
    private fun loadFromCache(): Bean? {
        // Returns null both when nothing is stored and when the stored bean is invalid; load()
        // then goes to the network.
        val cached = getDao().findByUnitId(unitId) ?: run {
            LogUtil.d("未从缓存中获取到placementId为 $unitId 的广告对象，需要请求广告接口")
            return null
        }

        LogUtil.d("从缓存中获取到placementId为 $unitId 的广告对象，他的缓存有效时间戳为${cached.getCacheEndTime()}")

        // 若缓存无效，删除缓存并返回 null
        if (!cached.isValid()) {
            LogUtil.w("此缓存无效，需要重新请求")
            // Deleted so the invalid bean is not found again by the next lookup.
            getDao().deleteByIdAndUnitId(cached.id, cached.unitId)
            return null
        }
        LogUtil.d("此缓存有效，可以直接使用")
        return cached
    }

    /**
     * 启动超时检测
     *
     */
    private fun startTimeout(requestId: String) {
        // The configured timeout is multiplied by 1000 before scheduling, e.g. 5 becomes 5000;
        // when it fires, onLoadTimeout receives the unit id and this request id.
        LoadScheduler.startTimeout(
            unitId, requestId, config.getAdTimeOut() * 1000L
        ) { id, reqId -> onLoadTimeout(id, reqId) }
    }

    /**
     * 取消该广告位的超时检测
     *
     */
    private fun cancelTimeout() {
        LoadScheduler.cancel(unitId)
    }

    /**
     * 校验当前广告状态是否允许继续操作
     *
     * 若广告已处于最终状态（超时/成功/失败），不应再执行后续逻辑
     *
     */
    private fun getActiveState(): TDStatus? {
        // Returns PENDING or PROGRESS, which the finishers use as the expected value of their CAS;
        // null tells them the unit already finished. A blank unit id reads as FAIL, so it also
        // yields null.
        val state = getState(unitId)
        if (state == TDStatus.TIMEOUT || state == TDStatus.SUCCESS || state == TDStatus.FAIL) {
            LogUtil.i("ad already finished, state: $state")
            return null
        }
        return state
    }

    /**
     * 构建请求参数
     *
     * @param requestId 请求id
     */
    private fun buildRequestParams(requestId: String): MutableMap<String, Any> {
        // Extra params are added after the base ones, so a subclass key such as "id" or
        // "placementId" replaces the base value.
        val params = baseParams(requestId)
        getExtraParams()?.let { params.putAll(it) }
        return params
    }

    /**
     * 构建请求的基础参数
     *
     * @return 基础参数字典
     */
    private fun baseParams(requestId: String): MutableMap<String, Any> {
        val params = ParamsEncoder.commonParams()
        params["id"] = requestId
        params["placementId"] = getUnitId()
        return params
    }

    /**
     * 构建请求id
     *
     * @return 请求id
     */
    private fun newRequestId(): String = unitId + UUID.randomUUID().toString()

    /**
     * 请求广告的入口函数，执行具体的广告加载流程
     *
     */
    open fun load() {
        LogUtil.i("load ad, placementId is $unitId")
        // The LOAD or REFRESH event is tracked before any check, so it is recorded even for calls
        // that fail at once.
        TrackManager.trackEvent(
            if (isRefresh()) "REFRESH" else "LOAD",
            unitId
        )
        // 判断SDK是否已完成初始化
        if (!TDSDK.isInitialized()) {
            onLoadFailed(TDError.SDK_HAS_NOT_BEEN_INITIALIZED)
            return
        }
        // 判断广告id是否为空
        if (unitId.isEmpty()) {
            // The listener is called directly because getState reads an empty id as FAIL, which
            // would make onLoadFailed return before notifying.
            listenerRef.get()?.onLoaderLoadFail(TDError.PLACEMENT_ID_IS_EMPTY.msg, TDError.PLACEMENT_ID_IS_EMPTY)
            return
        }
        // 判断当前广告是否正在请求中
        if (isInProgress(unitId)) {
            // Lock-free fast path. AD_IS_LOADING skips the CAS in onLoadFailed, so the running
            // load keeps PROGRESS while this caller is told it failed.
            onLoadFailed(TDError.AD_IS_LOADING)
            return
        }
        // 双重校验锁，幂等对象获取锁，然后在加锁的情况下双重校验
        synchronized(lockFor(unitId)) {
            // Rechecked under the per-unit lock, so of two callers that both passed the first
            // check, only one sets PROGRESS and the other gets AD_IS_LOADING.
            if (isInProgress(unitId)) {
                onLoadFailed(TDError.AD_IS_LOADING)
                return
            }
            // Unconditional set, so a unit left at SUCCESS, FAIL or TIMEOUT by an earlier load can
            // start again; this write is what lets the finishers' CAS succeed for the new load.
            forceSetState(unitId = unitId, state = TDStatus.PROGRESS)
        }
        // 从缓存中获取广告对象
        val cached: Bean? = loadFromCache()
        if (cached != null) {
            TrackManager.track("AD_LOAD_CACHE", cached)
            // The cached bean's id is used as the timer's request id, since no new request id is
            // made on this path.
            startTimeout(cached.id)
            dispatchLoad(cached)
            return
        }
        // 当缓存中检索不到可用的广告对象，则开始广告请求流程
        requestFromNetwork()
    }

    /**
     * 解析响应内容为广告对象
     *
     * @param data 服务端返回的原始数据
     */
    protected abstract fun parseBean(data: String): Bean

    /**
     * 分发广告对应的处理动作
     *
     * <p>根据广告是否启用，选择不同的分发路径：
     * <ul>
     *   <li>启用：{@link #runInContext} — 在SDK上下文中执行</li>
     *   <li>禁用：直接调用 successCallback</li>
     * </ul>
     *
     * @param bean 广告数据
     */
    open fun deliverBean(
        bean: Bean,
        successCallback: (Bean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        // When enabled the bean goes through runInContext and the callbacks come from there;
        // otherwise success is reported at once on the calling thread.
        if (isEnabled()) runInContext(bean, successCallback, failCallback)
        else successCallback(bean)
    }

    /**
     * 在SDK上下文中执行广告相关操作
     *
     */
    protected fun runInContext(
        bean: Bean,
        successCallback: (Bean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        // RunBeanTask receives the bean and both callbacks, and ContextExecutor runs it with the
        // application context.
        ContextExecutor.execute(
            AppContext.context,
            RunBeanTask(failCallback, successCallback, bean)
        )
    }

    /**
     * 是否启用广告
     *
     * @return true-分发时走 runInContext 流程 false-直接回调成功
     */
    open fun isEnabled() = enabled

    /**
     * 获取广告 Dao
     */
    protected abstract fun getDao(): Dao

    /**
     * 广告请求超时的回调
     *
     * @param unitId    广告位ID
     * @param requestId 请求ID
     */
    protected fun onLoadTimeout(unitId: String, requestId: String) {
        LogUtil.i("ad load timeout, placementId is $unitId")
        // Returns without tracking or notifying if the unit already finished.
        val currentState = getActiveState() ?: return
        // CAS：PROGRESS → TIMEOUT，失败说明状态已被其他线程终结
        if (!compareAndSetState(unitId, currentState, TDStatus.TIMEOUT)) {
            LogUtil.e("cas load state to TIMEOUT failed, placementId is $unitId")
            return
        }
        // Only the caller that won the CAS reaches here, so for each PROGRESS phase the timeout is
        // tracked and reported at most once.
        LogUtil.w("广告请求超时了，placementId: $unitId, requestId: $requestId")
        TrackManager.trackRequestEvent(
            if (isRefresh()) "REFRESH_TIME_OUT" else "LOAD_TIME_OUT",
            unitId,
            requestId
        )
        // Called directly on whatever thread ran the timeout callback, not posted through
        // TaskExecutor as in onLoadSuccess.
        listenerRef.get()?.onLoaderLoadFail(
            TDError.AD_REQUEST_TIMEOUT.msg,
            TDError.AD_REQUEST_TIMEOUT
        )
    }

    /**
     * 广告请求成功的回调
     *
     * @param bean 广告对象
     */
    protected open fun onLoadSuccess(bean: Bean) {
        LogUtil.i("ad load success, placementId is $unitId")
        val currentState = getActiveState() ?: return
        // CAS：PROGRESS → SUCCESS，失败说明状态已被其他线程终结
        if (!compareAndSetState(unitId, currentState, TDStatus.SUCCESS)) {
            LogUtil.e("cas load state to SUCCESS failed, placementId is $unitId")
            return
        }
        TrackManager.track(
            if (isRefresh()) "REFRESH_SUCCESS" else "LOAD_SUCCESS",
            bean
        )
        LogUtil.d("广告请求成功，placementId: ${bean.unitId}, requestId: ${bean.id}")
        // The listener is posted through TaskExecutor only after the state change and tracking are
        // done.
        TaskExecutor.post {
            listenerRef.get()?.onLoaderLoadSuccess(bean)
        }
    }

    /**
     * 广告请求失败的回调
     *
     * @param error     失败原因
     * @param requestId 请求ID
     */
    protected open fun onLoadFailed(error: TDError, requestId: String? = null) {
        LogUtil.i("ad load failed, placementId is $unitId, error is $error")
        // A failure arriving after the unit finished is dropped entirely, with no tracking and no
        // listener call.
        val currentState = getActiveState() ?: return
        // CAS：PROGRESS → FAIL，AD_IS_LOADING 特例跳过
        if (error != TDError.AD_IS_LOADING) {
            // This CAS decides which finisher wins; if success or timeout won first, this failure
            // is logged and dropped.
            if (!compareAndSetState(unitId, currentState, TDStatus.FAIL)) {
                LogUtil
                    .e("cas load state to FAIL failed, current state: ${getState(unitId)}")
                return
            }
        }

        val track = if (isRefresh()) "REFRESH_FAIL" else "LOAD_FAIL"
        // A null or blank request id falls back to the plain event, e.g. a load rejected before
        // any request id exists; otherwise the event carries the id.
        requestId?.takeIf { it.isNotBlank() }?.let {
            TrackManager.trackRequestEvent(track, unitId, it)
        } ?: TrackManager.trackEvent(track, unitId)
        LogUtil.w("广告请求失败了，placementId: $unitId, requestId: $requestId， error: ${error.msg}")
        // Called on the caller's thread, like onLoadTimeout.
        listenerRef.get()?.onLoaderLoadFail(error.msg, error)
    }

    /**
     * 是否启用广告刷新，默认 false，RefreshableAdLoader 返回 true，refresh 统计事件上报标志
     *
     * @return true-广告可刷新 false-广告不可刷新
     */
    open fun isRefresh(): Boolean = false

    /**
     * 获取广告位ID
     *
     * @return 广告位ID
     */
    protected fun getUnitId() = unitId

    /**
     * 获取广告配置
     *
     * @return Config 配置对象
     */
    protected fun getConfig() = config

    /**
     * 额外的请求参数，默认没有
     */
    protected open fun getExtraParams(): Map<String, Any>? = null

    /**
     * Receives the outcome of load(): success gets the bean, failure gets the error's msg together
     * with the TDError itself.
     */
    interface LoaderLoadListener<Bean : AdBean> {
        fun onLoaderLoadSuccess(bean: Bean)
        fun onLoaderLoadFail(message: String, error: TDError)
    }
}
