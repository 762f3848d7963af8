/*
 * Checks the shared load path with native and interstitial ads. It covers the bid request and
 * tracked steps of a fill, the reuse of an unshown cached ad without a second bid, and each error
 * code a load reports to its listener.
 */
package com.td.core

import com.td.Events
import com.td.ad
import com.td.startSdk
import com.td.trackedEvents
import com.td.out.TDInterstitialAd
import com.td.out.TDInterstitialConfig
import com.td.out.TDNativeAd
import com.td.out.TDNativeConfig
import com.td.stub.AdServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreLoadTest {
    private lateinit var server: AdServerStub

    @After
    fun stop() = server.close()

    @Test
    fun nativeAdLoadsFromTheServer() {
        server = startSdk { serve("n1", ad("title" to "Hello", "clickUrl" to "https://x.test")) }
        val events = Events()
        TDNativeAd("n1", TDNativeConfig()).apply { setListener(events) }.load()
        events.await("loaded")
        assertEquals("n1", server.requestsTo("/bid").single().json().getString("placementId"))
        assertTrue(server.trackedEvents().containsAll(listOf("LOAD", "REQUEST", "RESPONSE", "LOAD_SUCCESS")))
    }

    @Test
    fun unshownAdIsServedFromTheCache() {
        server = startSdk { serve("i1", ad("imageUrl" to "https://x.test/a.png")) }
        val first = Events()
        TDInterstitialAd("i1", TDInterstitialConfig()).apply { setListener(first) }.load()
        first.await("loaded")
        // A second ad object for the same unit gets the ad cached by the first load, so only one
        // bid reaches the server.
        val second = Events()
        TDInterstitialAd("i1", TDInterstitialConfig()).apply { setListener(second) }.load()
        second.await("loaded")
        assertEquals(1, server.requestsTo("/bid").size)
        assertTrue(server.trackedEvents().contains("AD_LOAD_CACHE"))
    }

    @Test
    fun loadFailuresReachTheListener() {
        // Resets the SDK's private initialized flag by reflection, so that a load runs before any
        // init.
        TDSDK::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        val early = Events()
        TDNativeAd("n0", TDNativeConfig()).apply { setListener(early) }.load()
        early.await("error:SDK_HAS_NOT_BEEN_INITIALIZED")
        // The stub delays each bid by 2500 ms, so the load with adTimeOut 1 times out before the
        // bid answers.
        server = startSdk { bidDelayMs = 2500 }
        val empty = Events()
        TDNativeAd("", TDNativeConfig()).apply { setListener(empty) }.load()
        empty.await("error:PLACEMENT_ID_IS_EMPTY")
        val timeout = Events()
        TDNativeAd("slow", TDNativeConfig(adTimeOut = 1)).apply { setListener(timeout) }.load()
        timeout.await("error:AD_REQUEST_TIMEOUT")
        // Bids answer at once again; placement "none" has no ad queued at the stub, and this ends
        // in AD_NO_CONTENT.
        server.bidDelayMs = 0
        val noFill = Events()
        TDNativeAd("none", TDNativeConfig()).apply { setListener(noFill) }.load()
        noFill.await("error:AD_NO_CONTENT")
    }
}
