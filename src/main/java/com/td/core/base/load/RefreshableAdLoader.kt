/*
 * Repeats load() on a fixed period: startRefresh schedules performRefresh through TaskExecutor and
 * keeps the Future in an atomic slot, and stopRefresh clears and cancels it. Each tick goes
 * through the base class's in-progress and lock checks, and isRefresh switches the tracked event
 * names to their REFRESH forms.
 */
package com.td.core.base.load

import com.td.common.tools.TaskExecutor
import com.td.common.utils.LogUtil
import com.td.core.base.bean.AdBean
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

abstract class RefreshableAdLoader<Bean : AdBean, Config : AdConfig, Dao : AdDao<Bean>>(
    private val refreshIntervalMs: Long,
    unitId: String,
    config: Config,
    loaderListener: BaseAdLoader.LoaderLoadListener<Bean>,
    private val refreshInterceptor: () -> Boolean = { false }
) : BaseAdLoader<Bean, Config, Dao>(unitId, config, loaderListener) {

    // Null means no refresh is scheduled.
    private val refreshTask = AtomicReference<Future<*>>()

    override fun isRefresh(): Boolean = true

    fun startRefresh() {
        // Two racing callers can both pass this check and schedule; getAndSet hands back the
        // earlier Future so it is cancelled, leaving the later one running.
        if (refreshTask.get() == null) {
            refreshTask
                .getAndSet(
                    TaskExecutor.schedulePeriodic(Runnable(this::performRefresh), refreshIntervalMs, refreshIntervalMs)
                )
                ?.let {
                    LogUtil.w("You called startRefresh quickly, but that's okay, I've got you covered")
                    // cancel(false) does not interrupt a refresh that is already running.
                    it.cancel(false)
                }
        }
    }

    fun stopRefresh() {
        // Clearing the slot lets a later startRefresh schedule again; cancel(false) lets a refresh
        // already running finish.
        refreshTask.getAndSet(null)?.cancel(false) ?: LogUtil.w("no refresh tasks need to be stopped.")
    }

    private fun performRefresh() {
        // If the interceptor returns true the tick is skipped; a tick during an unfinished load
        // ends with AD_IS_LOADING reported to the listener.
        if (refreshInterceptor()) LogUtil.d("本次刷新被拦截掉了") else load()
    }
}
