/*
 * Checks, under Robolectric, what the page reaches through Bridge: the channels made at app start,
 * the page's JSON storage and preferences, ring settings, device settings, setup status and the
 * clipboard. Each test takes its Bridge from a screen started as the launcher starts it.
 */
package tech.jalreno.helpline

import android.Manifest
import android.app.NotificationManager
import android.os.PowerManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * The channels come from app start alone, so no screen is launched. Comparing whole maps also
     * fails on an extra or missing channel, not just a wrong importance.
     */
    @Test fun appStartCreatesTheFourChannels() {
        val importance = nm.notificationChannels.associate { it.id to it.importance }
        assertEquals(mapOf(
            App.CH_CALLS to NotificationManager.IMPORTANCE_HIGH,
            App.CH_LINE to NotificationManager.IMPORTANCE_LOW,
            App.CH_MISSED to NotificationManager.IMPORTANCE_DEFAULT,
            App.CH_MESSAGES to NotificationManager.IMPORTANCE_DEFAULT,
        ), importance)
    }

    @Test fun pageStorageMergesShallowlyAndClears() {
        val bridge = launch().bridge
        // Cleared first, since the stored value outlives earlier tests in the run.
        bridge.storeClear()
        assertEquals("{}", bridge.storeGet())
        bridge.storeSet("""{"a":1,"b":{"x":1}}""")
        // The second set replaces the whole "b" object rather than merging into it, giving
        // {"a":1,"b":{"y":2}}. The invalid JSON of the next line changes nothing.
        bridge.storeSet("""{"b":{"y":2}}""")
        bridge.storeSet("not json")
        // Both sides go through JSONObject so they are serialised the same way.
        assertEquals(JSONObject("""{"a":1,"b":{"y":2}}""").toString(), bridge.storeGet())
        bridge.storeClear()
        assertEquals("{}", bridge.storeGet())
        bridge.prefsSet("""{"theme":"dark"}""")
        assertEquals("dark", JSONObject(bridge.prefsGet()).getString("theme"))
    }

    @Test fun ringVolumeAndRingtoneRules() {
        val bridge = launch().bridge
        // Empty prefs give the defaults, 0.8 and "phone". A non-numeric volume and an unknown ring
        // name fall back to the same defaults.
        Store.prefs = "{}"
        assertEquals(0.8f, Store.ringVolume())
        assertEquals("phone", Store.ringtone())
        bridge.prefsSet("""{"ringvol":"loud","ringtone":"siren"}""")
        assertEquals(0.8f, Store.ringVolume())
        assertEquals("phone", Store.ringtone())
        bridge.prefsSet("""{"ringvol":150,"ringtone":"bell"}""")
        // 150 becomes 1.5: the percentage is divided by 100 and not capped at 1.
        assertEquals(1.5f, Store.ringVolume())
        assertEquals("bell", Store.ringtone())
    }

    @Test fun deviceSettings() {
        val bridge = launch().bridge
        // setBootStart returns the setting just made, so false and then true are both echoed.
        assertFalse(bridge.setBootStart(false))
        assertFalse(bridge.bootStart())
        assertTrue(bridge.setBootStart(true) && bridge.bootStart())
        assertEquals(BuildConfig.VERSION_NAME, bridge.version())
        // Only the fixed prefix is checked; the rest is not.
        assertTrue(bridge.deviceName().startsWith("Android · "))
    }

    // Robolectric grants no full-screen intents on API 34+.
    @Test fun setupStatusFollowsTheGrants() {
        val bridge = launch().bridge
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(nm).setNotificationsEnabled(false)
        val power = app.getSystemService(PowerManager::class.java)
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, false)
        // "fullscreen" stays false in both checks for the reason above, while the other three keys
        // follow their grants. The key order is part of the expected string.
        assertEquals("""{"mic":false,"notifications":false,"fullscreen":false,"battery":false}""", bridge.setupStatus())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(nm).setNotificationsEnabled(true)
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals("""{"mic":true,"notifications":true,"fullscreen":false,"battery":true}""", bridge.setupStatus())
    }

    @Test fun clipboardReadsWhatWasWritten() {
        val bridge = launch().bridge
        // fromPage calls clipGet off the main thread, as the page's calls arrive. The clipboard
        // starts empty.
        assertEquals("", fromPage { bridge.clipGet() })
        assertTrue(bridge.clipSet("+100 200"))
        // The looper is drained after clipSet so any work it posted has run before the read.
        idle()
        assertEquals("+100 200", fromPage { bridge.clipGet() })
    }
}
