/*
 * Checks the banner view end to end against the stub server. Each test uses its own unit with two
 * queued ads. It loads into a view set as the activity content and waits for the show callback. It
 * then inspects the child views, the bid requests and the tracked events. After each test the view
 * is destroyed and the server is closed.
 */
package com.td.banner

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.td.Events
import com.td.ad
import com.td.common.view.BeautifulImageView
import com.td.out.TDBannerAdView
import com.td.out.TDBannerConfig
import com.td.startSdk
import com.td.stub.AdServerStub
import com.td.trackedEvents
import com.td.waitUntil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private lateinit var server: AdServerStub
    private val events = Events()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var view: TDBannerAdView

    @After
    fun stop() {
        view.destroy()
        server.close()
    }

    private fun start(unit: String, refresh: Boolean) {
        server = startSdk {
            // Refresh is switched on or off per test, with the smallest pacing, so that it happens
            // within the waits below.
            strategy.put("refreshSwitch", refresh).put("refreshPacing", 1)
            serve(unit, ad("imageUrl" to "$url/files/a.png", "width" to 320, "height" to 50, "clickUrl" to "https://x.test/a"))
            serve(unit, ad("imageUrl" to "$url/files/b.png", "width" to 300, "height" to 60))
        }
        view = TDBannerAdView(activity, unit, TDBannerConfig()).apply { setListener(events) }
        activity.setContentView(view)
        view.load()
        events.await("showed")
    }

    /**
     * The banner is the view's first child and its image is the banner's first child; these
     * helpers depend on that order.
     */
    private fun TDBannerAdView.banner() = getChildAt(0) as ViewGroup

    private fun TDBannerAdView.image() = (banner().getChildAt(0) as BeautifulImageView).imageUrl

    private fun bidIds() = server.requestsTo("/bid").map { it.json().getString("id") }

    @Test
    fun bannerLoadsShowsAndOpensItsClick() {
        start("b1", false)
        assertTrue(events.has("loaded") && view.isReady())
        assertEquals(server.url + "/files/a.png", view.image())
        // The height is the served 50 dp converted to pixels by screen density, e.g. 100 at
        // density 2.
        assertEquals((50 * activity.resources.displayMetrics.density).toInt(), view.banner().layoutParams.height)
        // The shown ad is no longer found in the banner cache under its bid id.
        assertNull(TDBannerDao.findByIdAndUnitId(bidIds()[0], "b1"))
        view.banner().getChildAt(0).performClick()
        events.await("clicked")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://x.test/a", intent.dataString)
        waitUntil { server.trackedEvents().containsAll(listOf("EFFECTIVE_IMPRESSION", "CLICK")) }
        view.matchParent()
        assertEquals(MATCH_PARENT, view.banner().layoutParams.width)
    }

    @Test
    fun refreshReplacesTheBannerInTheSameView() {
        start("b2", true)
        val banner = view.banner()
        view.matchParent()
        waitUntil { view.image() == server.url + "/files/b.png" }
        // The refreshed ad reuses the same banner container, so the width set before the refresh
        // is kept.
        assertSame(banner, view.banner())
        assertEquals(MATCH_PARENT, banner.layoutParams.width)
        waitUntil { server.trackedEvents().containsAll(listOf("REFRESH", "REFRESH_SUCCESS")) }
        waitUntil { TDBannerDao.findByIdAndUnitId(bidIds()[1], "b2") == null }
        // Both queued ads are used up, so the next refresh finds no ad: REFRESH_FAIL is tracked
        // and the second image stays.
        waitUntil { server.trackedEvents().contains("REFRESH_FAIL") }
        assertEquals(server.url + "/files/b.png", view.image())
    }

    @Test
    fun refreshStopsWhenTheBannerLeavesOrIsDestroyed() {
        start("b3", true)
        // Taking the view off screen counts as dismissed and stops refresh, so no second bid
        // arrives during the sleep.
        activity.setContentView(FrameLayout(activity))
        events.await("dismissed")
        Thread.sleep(1500)
        assertEquals(1, server.requestsTo("/bid").size)
        activity.setContentView(view)
        waitUntil { server.requestsTo("/bid").size == 2 }
        // After destroy the bid count must stay fixed, even though the view is attached again.
        view.destroy()
        val bids = server.requestsTo("/bid").size
        Thread.sleep(1500)
        assertEquals(bids, server.requestsTo("/bid").size)
    }
}
