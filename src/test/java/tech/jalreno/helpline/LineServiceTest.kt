/*
 * Tests the line's life cycle: sign-in and sign-out starting and stopping LineService, the status
 * notification and the online flag, the keep-awake lock, and the in-call notification. It also
 * covers push messages and new tokens through PushService, and the boot and update receivers.
 * startedLine checks that the last start request named LineService, then builds, creates and
 * starts the service itself, since Robolectric records start requests rather than running them.
 */
package tech.jalreno.helpline

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class LineServiceTest {
    /** Starts the service that the last start asked for, as Android does. */
    private fun startedLine(): ServiceController<LineService> {
        // nextStartedService takes the request off Robolectric's queue, so each call looks at the
        // next unread one.
        assertEquals(LineService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Starts with flags 0 and start ID 1.
        return Robolectric.buildService(LineService::class.java).create().startCommand(0, 1)
    }

    private fun shown(): Notification = shadowOf(nm).getNotification(LineService.ID)

    @Test fun signInStartsTheLineWithItsStatusAndSignOutStopsIt() {
        val bridge = launch().bridge
        // Sent before sign-in, so the text waits in the companion until onStartCommand builds the
        // first notification.
        bridge.status("Online · ready")   // before the service starts: kept for it
        bridge.signedIn(true)
        idle()
        assertTrue(Store.signedIn)
        val line = startedLine()
        val n = shadowOf(line.get()).lastForegroundNotification
        assertEquals(App.CH_LINE, n.channelId)
        assertEquals("Online · ready", shadowOf(n).contentText)
        // A ring is raised just before sign-out to show that signing out also cancels it.
        bridge.incoming("{}")
        bridge.signedIn(false)
        idle()
        assertFalse(Store.signedIn)
        assertNull(shadowOf(nm).getNotification(CallNotifier.ID_INCOMING))
        // Robolectric only records the stop request, so the service is then torn down by hand.
        assertEquals(LineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        line.destroy()
    }

    @Test fun statusTextShowsAndOnlineMarksTheLine() {
        val bridge = launch().bridge
        LineService.start(app)
        val line = startedLine()
        bridge.status("Online · ready")
        idle()
        // The online flag follows the status text: "Online · ready" sets it and "Reconnecting…"
        // clears it.
        assertTrue(WebHolder.lineOnline)
        assertEquals("Online · ready", shadowOf(shown()).contentText)
        bridge.status("Reconnecting…")
        idle()
        assertFalse(WebHolder.lineOnline)
        assertEquals("Reconnecting…", shadowOf(shown()).contentText)
        line.destroy()
    }

    @Test fun keepAwakeHoldsAndReleasesTheLockLive() {
        val bridge = launch().bridge
        // Set before the start, so applyAwake in onStartCommand acquires the lock.
        Store.keepAwake = true
        LineService.start(app)
        val line = startedLine()
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // setKeepAwake returns the new value. The lock is released once the posted work has run.
        assertFalse(bridge.setKeepAwake(false))
        idle()
        assertFalse(bridge.keepAwake() || lock.isHeld)
        bridge.setKeepAwake(true)
        idle()
        // Turning keep-awake back on makes a new lock, so the latest one is checked rather than
        // the released one.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        line.destroy()
        // onDestroy releases the lock even though keep-awake is still on.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun aCallTurnsTheNotificationIntoTheInCallOneAndBack() {
        val bridge = launch().bridge
        // page() gives WebHolder a page that records each event handed to it.
        val page = page()
        LineService.start(app)
        val line = startedLine()
        bridge.status("Online · ready")
        bridge.callState("active")
        idle()
        assertEquals(App.CH_CALLS, shown().channelId)
        val hangUp = shown().actions.single { it.title.toString() == "Hang Up" }
        // The hang-up button's broadcast is delivered by hand to ActionReceiver, which raises
        // "hangup" on the page.
        ActionReceiver().onReceive(app, shadowOf(hangUp.actionIntent).savedIntent)
        idle()
        assertEquals(listOf("hangup"), page.events)
        bridge.callState("idle")
        idle()
        // Back at idle, the notification returns to the line channel with the status kept through
        // the call.
        assertEquals(App.CH_LINE, shown().channelId)
        assertEquals("Online · ready", shadowOf(shown()).contentText)
        line.destroy()
    }

    /**
     * Builds a fresh PushService for each message and hands it a remote message that carries the
     * given data pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("line@push").setData(mapOf(*data)).build())

    @Test fun aPushWakesTheLineAndShowsTheCallWhileTheLineIsDown() {
        val page = page()
        WebHolder.callState = "idle"
        WebHolder.lineOnline = false
        Store.signedIn = false
        push("type" to "call", "name" to "Ann")
        idle()
        // While signed out, a push starts nothing and raises no event.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(page.events.isEmpty())
        Store.signedIn = true
        WebHolder.lineOnline = true
        // Signed in with the line online, a call push raises "wake" but posts no ringing
        // notification.
        push("type" to "call", "name" to "Ann")
        idle()
        assertNull(shadowOf(nm).getNotification(CallNotifier.ID_INCOMING))
        WebHolder.lineOnline = false
        // With the line down, the push raises "wake" again, asks for the service and posts a
        // ringing notification titled with the pushed name.
        push("type" to "call", "name" to "Ann")
        idle()
        startedLine()
        assertEquals(listOf("wake", "wake"), page.events)
        assertEquals("Ann", shadowOf(shadowOf(nm).getNotification(CallNotifier.ID_INCOMING)).contentTitle)
        CallNotifier.cancelIncoming(app)
    }

    @Test fun aNewTokenIsKeptAndReachesThePage() {
        val bridge = launch().bridge
        val page = page()
        // The token reaches both the bridge's getter and the page, as a "token" event.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tk-2")
        idle()
        assertEquals("tk-2", bridge.pushToken())
        assertEquals(listOf("token tk-2"), page.events)
    }

    @Test fun bootBringsTheLineBackOnlyWithTheOptInAndAnUpdateAlways() {
        fun started(action: String): Boolean {
            // Android hands the broadcast to the receiver that the manifest registers for it.
            val intent = Intent(action).setPackage(app.packageName)
            // The receiver is looked up through the package manager, so its manifest registration
            // is tested as well as its code.
            val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
            (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
            return shadowOf(app).nextStartedService != null
        }
        Store.signedIn = true
        Store.bootStart = false
        // Boot needs both sign-in and the opt-in. An app update needs sign-in only.
        assertFalse(started(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(started(Intent.ACTION_MY_PACKAGE_REPLACED))
        Store.bootStart = true
        assertTrue(started(Intent.ACTION_BOOT_COMPLETED))
        Store.signedIn = false
        assertFalse(started(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
