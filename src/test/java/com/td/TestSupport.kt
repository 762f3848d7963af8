/*
 * Lets Robolectric tests start the SDK against a local stub server and then drive asynchronous
 * work by polling. waitUntil idles the main looper between checks, so callbacks posted there run.
 * Events turns every listener callback into a name string that tests can await or compare in
 * order.
 */
package com.td

import android.os.Looper
import android.view.View
import com.td.core.TDError
import com.td.core.TDSDK
import com.td.core.setting.SettingManager
import com.td.nativead.TDNativeView
import com.td.out.*
import com.td.stub.AdServerStub
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Runs main-looper work until the condition holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, so background threads keep working during the 10 ms sleeps;
    // the test fails after 10 000 ms by default.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** Starts the stub ad server and initialises the SDK against it. */
fun startSdk(configure: AdServerStub.() -> Unit = {}): AdServerStub {
    val server = AdServerStub().apply(configure)
    // Cleared so that init does not reuse a strategy left over from an earlier test.
    SettingManager.strategyBean = null
    // Stays null until the init callback reports true or false, so a failed init also ends the
    // wait.
    var done: Boolean? = null
    TDSDK.init(RuntimeEnvironment.getApplication(), server.url + "/strategy") { done = it }
    waitUntil { done != null }
    return server
}

/** The SDK events tracked at the stub, in order. */
fun AdServerStub.trackedEvents(): List<String> = requestsTo("/track").map { it.json().getString("event") }

/**
 * Builds the JSON of one served ad from name-value pairs, e.g. ad("title" to "Hi").
 */
fun ad(vararg fields: Pair<String, Any>) = JSONObject(mapOf(*fields))

/** Records every callback of the public listeners, by name. */
class Events : TDBannerAdListener, TDInterstitialAdListener, TDNativeAdListener, TDBannerLoadListener,
    TDInterstitialLoadListener, TDNativeLoadListener, TDRewardVideoLoadListener, TDSplashLoadListener,
    TDRewardVideoEventListener, TDSplashEventListener {
    // A thread-safe list, because the test thread reads it while callbacks add to it, possibly
    // from other threads.
    val names = CopyOnWriteArrayList<String>()
    // Holds the ad from the latest typed onAdLoaded; the untyped overload records only the name.
    var loaded: Any? = null
    var rendered: View? = null

    fun has(name: String) = names.contains(name)

    fun await(name: String) = waitUntil { has(name) }

    override fun onAdLoaded() { names += "loaded" }
    override fun onAdLoaded(ad: TDBanner) { loaded = ad; names += "loaded" }
    override fun onAdLoaded(ad: TDInterstitial) { loaded = ad; names += "loaded" }
    override fun onAdLoaded(ad: TDNative) { loaded = ad; names += "loaded" }
    override fun onAdLoaded(ad: TDRewardVideo) { loaded = ad; names += "loaded" }
    override fun onAdLoaded(ad: TDSplash) { loaded = ad; names += "loaded" }
    // Each error name carries its code, e.g. "error:AD_NO_CONTENT", so a test can await one
    // specific failure.
    override fun onError(error: TDError) { names += "error:$error" }
    override fun onAdShowed() { names += "showed" }
    override fun onAdDismissed() { names += "dismissed" }
    override fun onAdClicked() { names += "clicked" }
    override fun onAdShowedFail(error: TDError) { names += "showFail:$error" }
    override fun onRenderSuccess(view: TDNativeView) { rendered = view; names += "rendered" }
    override fun onRenderFail(error: TDError) { names += "renderFail:$error" }
    override fun onRewardedSuccess(rewardItem: TDRewardItem) { names += "rewarded:${rewardItem.itemName}:${rewardItem.itemNumber}" }
    override fun onRewardedFail() { names += "rewardFail" }
}
