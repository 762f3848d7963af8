/*
 * Runs a reward video ad end to end under Robolectric against a local AdServerStub. start sets the
 * reward strategy and queues two ads for unit "r1". play then loads one, shows it, builds
 * TDRewardVideoActivity from the intent that show started and fires the VideoView's prepared
 * listener. Tests then fire completion or error listeners and wait on Events names. start must run
 * before play, and each play replaces root, so video() and click() act on the latest activity.
 */
package com.td.rewardvideo

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.td.*
import com.td.core.vast.vastXml
import com.td.out.TDRewardVideo
import com.td.out.TDRewardVideoConfig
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

@RunWith(RobolectricTestRunner::class)
class RewardVideoTest {
    /**
     * Set only in start, so every test must call start before stop closes it.
     */
    private lateinit var server: AdServerStub

    @After
    fun stop() = server.close()

    private lateinit var root: View

    private fun start(serverCallback: Boolean = false) {
        server = startSdk {
            strategy.put("isServerCallback", serverCallback)
            // The 64 bytes are enough for the test, which only checks that the video url is
            // fetched once.
            file("/files/v.mp4", ByteArray(64), "video/mp4")
            // Two ads, because serverCallbackDecidesTheReward plays twice and each /bid takes one
            // from the queue.
            repeat(2) { serve("r1", ad("vast" to vastXml(url))) }
        }
    }

    /** Loads and shows an ad as an app would, and starts its video. */
    private fun play(events: Events) = events.apply {
        TDRewardVideo.load("r1", TDRewardVideoConfig("user-1"), this)
        await("loaded")
        (loaded as TDRewardVideo).also { it.eventListener = this }.show()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Builds the activity from the started intent so it receives the ad that show() chose.
        root = Robolectric.buildActivity(TDRewardVideoActivity::class.java, intent).setup().get().window.decorView
        // Robolectric never prepares the video itself, so the test fires the prepared callback by
        // hand.
        video().onPreparedListener.onPrepared(MediaPlayer())
    }

    private fun video() = shadowOf(root.findViewById<VideoView>(R.id.td_video_view))

    private fun click(id: Int) = root.findViewById<View>(id).performClick()

    @Test
    fun rewardVideoPlaysAndRewards() {
        start()
        val events = play(Events())
        assertEquals(1, server.requestsTo("/files/v.mp4").size)
        events.await("showed")
        // Once shown, the ad is no longer listed for its unit.
        assertNull(RewardVideos.findByUnitId("r1"))
        click(R.id.td_video_mute)
        click(R.id.td_video_feedback)
        // Picks the fourth reason; the /feedback body checked at the end must carry fraud 1.
        root.findViewById<ViewGroup>(R.id.td_video_reasons).getChildAt(3).performClick()
        video().onCompletionListener.onCompletion(null)
        events.await("rewarded:coin:10")
        click(R.id.td_video_close)
        events.await("dismissed")
        // Mute and feedback reports reach the server asynchronously, so the test polls for both.
        waitUntil { server.requestsTo("/mute").isNotEmpty() && server.requestsTo("/feedback").isNotEmpty() }
        assertEquals(1, server.requestsTo("/feedback").single().json().getInt("fraud"))
    }

    @Test
    fun serverCallbackDecidesTheReward() {
        start(serverCallback = true)
        val ok = play(Events())
        video().onCompletionListener.onCompletion(null)
        ok.await("rewarded:coin:10")
        val sent = server.requestsTo("/callback").single().json()
        // The request id is the placement id and a UUID.
        assertEquals("r1 r1 user-1", "${sent.getString("requestId").take(2)} ${sent["placementId"]} ${sent["userId"]}")
        // From here on every /callback answers 500, so the second play's reward is refused.
        server.answer("/callback", 500)
        val refused = play(Events())
        video().onCompletionListener.onCompletion(null)
        refused.await("rewardFail")
    }

    @Test
    fun playbackErrorFailsTheReward() {
        start()
        val events = play(Events())
        video().onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        events.await("rewardFail")
    }
}
