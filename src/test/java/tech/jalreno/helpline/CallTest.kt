/*
 * Drives ringing, vibration, the incoming-call notification and in-call audio through Bridge.
 * Results are checked on Robolectric's shadows of the notification manager, media players,
 * vibrator, audio manager and power manager. The @Before step makes any media source playable,
 * records each player made, ends any call left from a previous test, and resets the ringer mode
 * and ring preferences. Each bridge call is followed by idle(), which runs the main-looper work it
 * leaves behind.
 */
package tech.jalreno.helpline

import android.app.Notification
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Holds every MediaPlayer created while the current test runs. JUnit makes a new instance of
     * the class per test, so each test starts with an empty list.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val audio get() = app.getSystemService(AudioManager::class.java)
    /**
     * Lazy, so the screen is launched at the first use in quiet, after the media shadows are set
     * up.
     */
    private val bridge by lazy { launch().bridge }

    @Before fun quiet() {
        // Any sound plays; each player made is kept here.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // Going idle first stops any ring or call left by an earlier test.
        bridge.callState("idle")
        idle()
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // With "ringvol" at 50 the ring plays at 0.5, which the first test checks.
        bridge.prefsSet("""{"ringtone":"classic","ringvol":50}""")
    }

    /**
     * Null when no incoming-call notification is posted, which is how cancelling is checked.
     */
    private fun ringing(): Notification? = shadowOf(nm).getNotification(CallNotifier.ID_INCOMING)
    private fun playing() = players.filter { it.isPlaying }
    private fun vibrating() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Test fun anIncomingCallRingsAndVibratesUntilCancelled() {
        bridge.incoming("""{"name":"Ann","number":"+100"}""")
        idle()
        val n = ringing()!!
        assertEquals(App.CH_CALLS, n.channelId)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertNotNull(n.fullScreenIntent)
        assertEquals("Ann", shadowOf(n).contentTitle)
        assertEquals("+100", shadowOf(n).contentText)
        // The order matters: Decline comes before Answer.
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })
        // single() also asserts that exactly one player was made for the ring.
        val ring = players.single()
        assertTrue(ring.isPlaying && ring.isLooping)
        assertEquals(0.5f, shadowOf(ring).leftVolume)
        assertTrue(vibrating())
        // Going idle ends all three together: the notification is removed, the ring stops and
        // vibration stops.
        bridge.callState("idle")
        idle()
        assertNull(ringing())
        assertFalse(ring.isPlaying)
        assertFalse(vibrating())
    }

    @Test fun theTitleFallsBackToTheNumberThenAWord() {
        bridge.incoming("""{"number":"+100"}""")
        idle()
        assertEquals("+100", shadowOf(ringing()).contentTitle)
        // With no name, the number becomes the title and the text changes to a fixed phrase.
        assertEquals("Example Desk call", shadowOf(ringing()).contentText)
        // Invalid JSON still rings, with the fallback caller.
        bridge.incoming("not json")
        idle()
        // CallStyle titles the notification with the caller, whose name falls back to "Unknown caller".
        assertEquals("Unknown caller", shadowOf(ringing()).contentTitle)
    }

    @Test fun theRingerModeAndTheChosenRingDecideTheSound() {
        // Silent mode gives neither sound nor vibration, vibrate mode gives vibration only, and
        // normal mode gives both. cancelIncoming ends each ring before the next case starts.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        bridge.incoming("{}")
        idle()
        assertTrue(playing().isEmpty() && !vibrating())
        CallNotifier.cancelIncoming(app)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        bridge.incoming("{}")
        idle()
        assertTrue(playing().isEmpty() && vibrating())
        CallNotifier.cancelIncoming(app)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // "phone" plays the device's default ringtone URI. Every player made in this test must use
        // that source.
        bridge.prefsSet("""{"ringtone":"phone"}""")
        bridge.incoming("{}")
        idle()
        val phone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        assertTrue(players.isNotEmpty() && players.all { shadowOf(it).dataSource == phone })
        assertTrue(vibrating())
    }

    @Test fun aTestRingPlaysWhenSilentWithoutVibratingAndACallKeepsIt() {
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        // A test ring plays even in silent mode and never vibrates.
        bridge.testRing(true)
        idle()
        assertEquals(1, playing().size)
        assertFalse(vibrating())
        // While a call is active, testRing(false) leaves the playing ring alone. The ring stops
        // only once the state is idle again.
        WebHolder.callState = "active"
        bridge.testRing(false)
        idle()
        assertEquals(1, playing().size)
        WebHolder.callState = "idle"
        bridge.testRing(false)
        idle()
        assertTrue(playing().isEmpty())
    }

    @Test fun theFailsafeDropsTheRingingOnlyWhileIdle() {
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT   // the clock runs on: no looping ring
        bridge.incoming("{}")
        idle()
        // Moving the main looper's clock on by 60 s lets the failsafe run while the call state is
        // idle, so the ringing notification is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertNull(ringing())
        // With a call active, the same wait leaves the new ring up. The test then returns to idle
        // so nothing rings into the next test.
        bridge.callState("active")
        bridge.incoming("{}")
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertNotNull(ringing())
        bridge.callState("idle")
        idle()
    }

    @Test fun theSpeakerTogglesRoutingAndTheProximityLock() {
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // Both devices are offered so the code has an earpiece and a speaker to choose between.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        val power = app.getSystemService(PowerManager::class.java)
        // The proximity level is marked as supported, so a wake lock of that level can be made.
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        bridge.callState("active")
        idle()
        // An active call sets communication mode, routes audio to the earpiece and holds the
        // proximity lock.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
        val proximity = ShadowPowerManager.getLatestWakeLock()
        assertTrue(proximity.isHeld)
        // speaker returns the new setting. Turning it on routes audio to the speaker and releases
        // the proximity lock. Turning it off routes audio back to the earpiece and holds a lock
        // again.
        assertTrue(bridge.speaker(true))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        assertFalse(proximity.isHeld)
        assertFalse(bridge.speaker(false))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
        // The latest lock is checked, so both reusing the old lock and making a new one pass.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        bridge.callState("idle")
        idle()
        // Going idle restores normal mode and releases the lock.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
