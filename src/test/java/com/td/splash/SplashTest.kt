/*
 * Runs splash ads under Robolectric against a local AdServerStub that queues two image ads per
 * unit, the first with a click url. show loads a TDSplash, attaches its view to a bare activity
 * and idles the main looper so the show callbacks run. Tests then advance the looper clock to
 * check the skip countdown, clicks, self-dismissal and which impression the server tracks. start
 * sets a system property that stop clears, so it does not leak into later tests. A full view
 * yields "showed" and EFFECTIVE_IMPRESSION, while a view moved 60% of the screen down yields only
 * IMPRESSION.
 */
package com.td.splash

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.td.Events
import com.td.ad
import com.td.common.view.BeautifulImageView
import com.td.out.TDSplash
import com.td.out.TDSplashConfig
import com.td.pack.R
import com.td.startSdk
import com.td.stub.AdServerStub
import com.td.trackedEvents
import com.td.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var server: AdServerStub

    private companion object {
        const val VISIBLE = "robolectric.areWindowsMarkedVisible"
    }

    @After
    fun stop() {
        // Cleared here because start sets it for the whole JVM.
        System.clearProperty(VISIBLE)
        server.close()
    }

    private fun start(unit: String) {
        // Robolectric's windows stay hidden unless asked to be marked visible, as a device's are.
        System.setProperty(VISIBLE, "true")
        server = startSdk {
            // Only this first ad has a clickUrl, which the sp1 test opens.
            serve(unit, ad("imageUrl" to "$url/files/s1.png", "clickUrl" to "https://x.test/1"))
            serve(unit, ad("imageUrl" to "$url/files/s2.png"))
        }
    }

    /** Loads a splash as an app does and puts its view on screen, moved down by [shiftY]. */
    private fun show(unit: String, events: Events, shiftY: Float = 0f): TDSplash {
        TDSplash.load(unit, TDSplashConfig(), events)
        events.await("loaded")
        val ad = events.loaded as TDSplash
        ad.eventListener = events
        // A nonzero shift pushes part of the view below the screen.
        ad.getAdView().translationY = shiftY
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(ad.getAdView())
        // Runs the pending main-thread tasks queued by loading and attaching the view.
        shadowOf(Looper.getMainLooper()).idle()
        return ad
    }

    private fun count(events: Events, name: String) = events.names.count { it == name }

    @Test
    fun splashShowsCountsDownAndDismisses() {
        start("sp1")
        val events = Events()
        val view = show("sp1", events).getAdView()
        assertEquals("${server.url}/files/s1.png", view.findViewById<BeautifulImageView>(R.id.td_iv_splash_main).imageUrl)
        val skip = view.findViewById<TextView>(R.id.td_btn_splash_skip)
        assertEquals("Skip 5", skip.text.toString())
        // The label drops by one per second, so 2000 ms turns 5 into 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals("Skip 3", skip.text.toString())
        skip.performClick()
        // Skipping dismisses once, and the 3000 ms idled later bring the clock past the 5 s
        // countdown without a second dismissal.
        assertEquals(1, count(events, "dismissed"))
        view.findViewById<BeautifulImageView>(R.id.td_iv_splash_main).performClick()
        assertEquals(1, count(events, "clicked"))
        waitUntil { server.trackedEvents().contains("CLICK") }
        // A click opens an activity whose data is the ad's clickUrl.
        assertEquals("https://x.test/1", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(1, count(events, "dismissed"))
    }

    @Test
    fun fullAndPartialImpressions() {
        start("sp2")
        val full = Events()
        show("sp2", full)
        assertEquals(listOf("loaded", "showed"), full.names)
        waitUntil { server.trackedEvents().contains("EFFECTIVE_IMPRESSION") }
        assertNull(Splashs.findByUnitId("sp2"))
        // A splash left to run out dismisses itself once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertEquals(listOf("loaded", "showed", "dismissed"), full.names)

        val part = Events()
        // Moving the view down by 60% of the screen height leaves only part of it visible.
        show("sp2", part, RuntimeEnvironment.getApplication().resources.displayMetrics.heightPixels * 0.6f)
        waitUntil { server.trackedEvents().contains("IMPRESSION") }
        assertFalse(part.has("showed"))
        // Each show sent one /bid, and both queued ads have been used.
        assertEquals(2, server.requestsTo("/bid").size)
    }
}
