/*
 * Drives a video interstitial through its player screen. The stub serves a 64-byte mp4 and two
 * VAST ads for the unit. The test fires the VideoView's prepare and completion listeners, presses
 * each control, and checks that every VAST tracker url and the feedback report reach the stub.
 * Other tests cover malformed VAST and a video url the stub does not serve.
 */
package com.td.interstitial

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.td.*
import com.td.core.vast.vastXml
import com.td.out.*
import com.td.pack.R
import com.td.stub.AdServerStub
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoInterstitialTest {
    private lateinit var server: AdServerStub
    private val events = Events()

    /** Kept, as the loader holds it weakly. */
    private lateinit var ad: TDInterstitialAd

    @After
    fun stop() = server.close()

    private fun load(unit: String, vast: (String) -> String) {
        server = startSdk {
            file("/files/v.mp4", ByteArray(64), "video/mp4")
            // Two ads are queued, so a second load still finds one after the first ad is shown.
            repeat(2) { serve(unit, ad("vast" to vast(url))) }
        }
        ad = TDInterstitialAd(unit, TDInterstitialConfig()).apply { setListener(events) }
        ad.load()
    }

    @Test
    fun videoInterstitialPlaysAndTracks() {
        load("v1", ::vastXml)
        events.await("loaded")
        ad.show()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val screen = Robolectric.buildActivity(TDInterstitialVideoActivity::class.java, app.nextStartedActivity).setup()
        val activity = screen.get()
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
        val video = activity.findViewById<VideoView>(R.id.td_video_view)
        // The shadow VideoView does not prepare by itself, so the test fires the listener; seeking
        // to 5000 ms and then idling lets the 5 s progress tracker fire.
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        video.seekTo(5000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(R.id.td_video_mute)
        // Pausing and resuming the activity yields the VAST pause and resume hits.
        screen.pause().resume()
        shadowOf(video).onCompletionListener.onCompletion(null)
        click(R.id.td_video_end_card)
        click(R.id.td_video_feedback)
        // The third reason is expected to send misleading=1 in the feedback body.
        activity.findViewById<ViewGroup>(R.id.td_video_reasons).getChildAt(2).performClick()
        click(R.id.td_video_close)
        val hits = listOf("imp", "start", "p5", "mute", "pause", "resume", "endcard-imp", "endcard-click", "close", "feedback")
        waitUntil { hits.all { server.requestsTo("/$it").isNotEmpty() } }
        assertTrue(activity.isFinishing && events.has("dismissed") && server.trackedEvents().contains("VIDEO_END"))
        assertEquals(1, server.requestsTo("/feedback").single().json().getInt("misleading"))

        // The old entry loads the second ad, whose video is the same and is not downloaded again.
        val old = Events()
        TDInterstitial.load("v1", TDInterstitialConfig(), old)
        old.await("loaded")
        // Both ads share one video url and therefore one cache file, so the file is fetched only
        // once.
        assertEquals(1, server.requestsTo("/files/v.mp4").size)
        app.clearNextStartedActivities()
        (old.loaded as TDInterstitial).show()
        assertEquals(TDInterstitialVideoActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun malformedVastFailsAndIsDropped() {
        load("v2") { "<VAST><Ad>" }
        events.await("error:AD_NO_CONTENT")
        // A VAST that fails to parse leaves no cached ad for the unit.
        assertNull(CacheManager.findByUnitId("v2"))
    }

    @Test
    fun unservedVideoFailsAndStaysCached() {
        load("v3") { vastXml(it).replace("v.mp4", "none.mp4") }
        // A failed video download reports NETWORK_ERROR, while the parsed ad stays in the cache.
        events.await("error:NETWORK_ERROR")
        assertNotNull(CacheManager.findByUnitId("v3"))
    }
}
