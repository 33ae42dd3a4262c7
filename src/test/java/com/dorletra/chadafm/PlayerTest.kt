/*
 * Opens stations from the countries tab and plays the stub server's silent streams through the
 * pass-through decoder that Device registers. The tests check the play button's icon, the
 * indicator, the spinner, the ForegroundService notification, the HLS path and the ad counter.
 * open launches the app, switches to countries, waits for its nine items and taps one. player
 * always refers to the activity now on top. field reads private AudioPlayer fields by reflection.
 */
package com.dorletra.chadafm

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.dorletra.chadafm.helper.CompanionObject
import com.dorletra.chadafm.helper.ForegroundService
import com.facebook.ads.AdView
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player on a plain stream and on an HLS link, the playback service, the ads. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val device by lazy { Device() }
    /**
     * A getter, so each use sees whichever activity is on top now and fails if that is not an
     * AudioPlayer.
     */
    private val player get() = device.top as AudioPlayer

    /** Opens the Nth item of the countries tab. */
    private fun open(n: Int) {
        device.launch()
        device.tab("countries")
        // Items are numbered as in AppTest: open(2) is راديو مارس, open(3) Atlas FM, open(8) Live
        // HLS and open(9) Offline Radio.
        assertTrue(device.until { device.list().childCount == 9 })
        device.tap(n)
    }

    private fun view(id: Int) = player.findViewById<View>(id)

    /**
     * Compares constant states rather than the Drawable objects, because drawables loaded from the
     * same resource share a constant state.
     */
    private fun showsIcon(id: Int) = (view(R.id.play_btn) as ImageButton).drawable.constantState ==
        ContextCompat.getDrawable(player, id)!!.constantState

    /**
     * Throws NoSuchFieldException if AudioPlayer has no field of that name.
     */
    private fun field(name: String, of: AudioPlayer = player) = AudioPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(of)

    @Test
    fun aPlainStreamPlaysPausesPlaysAgainAndExits() {
        open(3)
        // Playing is shown by the service's notification titled with the app's name, the
        // indicator's background and the hidden spinner.
        assertTrue(device.until { device.notifications() == listOf("Chada FM") })
        assertNotNull(view(R.id.relativeIndicator).background)
        assertEquals(View.INVISIBLE, view(R.id.loading_spinner).visibility)
        // A tap while playing pauses: the play icon shows, the indicator loses its background and
        // the notification goes.
        device.click(R.id.play_btn)
        assertTrue(showsIcon(R.mipmap.play))
        assertNull(view(R.id.relativeIndicator).background)
        assertEquals(listOf<String>(), device.notifications())
        device.click(R.id.play_btn)
        assertTrue(device.until { device.notifications().isNotEmpty() })
        val screen = player
        // The playback thread is taken before exit, so that the test can check below that it ends
        // once the screen is destroyed.
        val playback = (field("player") as SimpleExoPlayer).playbackLooper.thread
        device.click(R.id.exit_btn)
        assertTrue(screen.isDestroyed && device.top is MainActivity)
        playback.join(5000)
        assertFalse(playback.isAlive)
        assertEquals(listOf<String>(), device.notifications())
    }

    @Test
    fun aPlayerErrorResetsTheButtonSoThatATapPlaysAgain() {
        // Offline Radio fails to play, so the button falls back to the play icon without any tap.
        open(9)
        assertTrue(device.until { showsIcon(R.mipmap.play) })
        assertNull(view(R.id.relativeIndicator).background)
        // A direct performClick without settle, so the pause icon can be seen before the error
        // resets it again.
        view(R.id.play_btn).performClick()
        assertTrue(showsIcon(R.mipmap.pause))
        assertTrue(device.until { showsIcon(R.mipmap.play) })
        assertTrue(device.services.isEmpty())
    }

    @Test
    fun anHlsLinkPlaysInTheVideoViewWithThePlayButtonHidden() {
        // Live HLS plays in the VideoView, and the play button is gone from the layout.
        open(8)
        assertEquals(View.GONE, view(R.id.play_btn).visibility)
        assertTrue(device.until { (view(R.id.audio_view) as VideoView).isPlaying && device.notifications().isNotEmpty() })
    }

    @Test
    fun theServiceShowsTheAppNameWhilePlayingAndStopsWhenTheAppIsSwipedAway() {
        open(2)
        // swipeAway calls onTaskRemoved on every running service. OnClearFromRecentService then
        // stops ForegroundService, so both the notification and the services go.
        assertTrue(device.until { device.notifications() == listOf(player.getString(R.string.app_name)) })
        assertTrue(ForegroundService::class.java.name in device.services)
        device.swipeAway()
        assertEquals(listOf<String>(), device.notifications())
        assertTrue(device.services.isEmpty())
    }

    @Test
    fun adsFollowTheirRules() {
        open(3)
        // The banner sits in MainActivity, the first activity, which stays under the player.
        val banner = device.activities.first().get().findViewById<LinearLayout>(R.id.countries_banner_container)
        assertTrue(banner.getChildAt(0) is AdView)
        // The first open requests an interstitial and a native ad, and leaves the counter at 0.
        assertNotNull(field("interstitial"))
        assertNotNull(field("nativeAd"))
        assertEquals(0, CompanionObject.ads)
        device.back()
        // Then the counter counts the opens without a request, and wraps from 4 to 0 with one.
        for ((before, after) in listOf(1 to 2, 3 to 4, 4 to 0)) {
            CompanionObject.ads = before
            device.tap(3)
            assertEquals(after, CompanionObject.ads)
            assertEquals(after == 0, field("interstitial") != null)
            device.back()
        }
        // A private station, or no station at all, gets no ads; the private marker ends with the screen.
        for (name in listOf("Tafsir Radio", "")) {
            // Builds AudioPlayer directly, outside Device. An empty name makes it finish at once,
            // and a private type gets no ads.
            CompanionObject.name = name
            CompanionObject.type = if (name == "") "" else "private"
            val screen = Robolectric.buildActivity(AudioPlayer::class.java).setup()
            assertNull(field("nativeAd", screen.get()))
            assertNull(field("interstitial", screen.get()))
            assertEquals(0, CompanionObject.ads)
            assertEquals(name == "", screen.get().isFinishing)
            screen.pause().stop().destroy()
            assertEquals("", CompanionObject.type)
        }
        // The finish with no station is expected to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(device.app).nextStartedActivity.component!!.className)
    }
}
