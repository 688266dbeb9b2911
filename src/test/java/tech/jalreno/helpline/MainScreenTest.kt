/*
 * Tests MainActivity with its page: the launch, queued events, call and chat notifications, setup
 * grants, the one-time permission request at sign-in, and quitting. Notification intents are
 * replayed by hand. Activity intents go through newIntent on the launched screen, and broadcasts
 * go straight into ActionReceiver. page() records what reaches the page.
 */
package tech.jalreno.helpline

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test fun launcherLoadsThePageWithTheBridge() {
        val web = launch().get().web
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("Android") is Bridge)
        // The bundled page itself must call Android.version(), so the page and the bridge agree on
        // the object's name.
        assertTrue(app.assets.open("www/index.html").reader().readText().contains("Android.version()"))
    }

    @Test fun anEventBeforeThePageHasLoadedReachesItAfter() {
        // Clears any page left by earlier tests, so events have to queue.
        WebHolder.pageLoaded(null)
        // A cold start from the Answer button: the page is still loading.
        val answer = Intent(app, MainActivity::class.java).setAction(CallNotifier.ACTION_ANSWER)
        val web = Robolectric.buildActivity(MainActivity::class.java, answer).setup().get().web
        idle()
        // Nothing runs while the page loads. The queued event runs only when onPageFinished hands
        // the view to WebHolder.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/www/index.html")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"name\":\"answer\""))
    }

    @Test fun callNotificationButtonsReachThePage() {
        val screen = launch()
        val page = page()
        WebHolder.callState = "idle"
        screen.bridge.incoming("""{"name":"Ann","number":"+100"}""")
        idle()
        val n = shadowOf(nm).getNotification(CallNotifier.ID_INCOMING)
        val button = n.actions.associate { it.title.toString() to it.actionIntent }
        // The full-screen intent makes the screen show over the lock screen and turn the display
        // on.
        screen.newIntent(shadowOf(n.fullScreenIntent).savedIntent)
        assertTrue(shadowOf(screen.get()).showWhenLocked && shadowOf(screen.get()).turnScreenOn)
        // Answer opens the activity, which raises "answer". Decline and hang-up are broadcasts,
        // delivered in the loop below.
        screen.newIntent(shadowOf(button["Answer"]).savedIntent)
        idle()
        // Android hands a notification button's broadcast to the receiver that it names.
        for (pi in listOf(button["Decline"]!!, CallNotifier.broadcast(app, CallNotifier.ACTION_HANGUP, 15))) {
            val intent = shadowOf(pi).savedIntent
            assertEquals(ActionReceiver::class.java.name, intent.component!!.className)
            ActionReceiver().onReceive(app, intent)
            idle()
        }
        // The events come in the order of the presses. Decline also cancelled the ringing
        // notification.
        assertEquals(listOf("answer", "decline", "hangup"), page.events)
        assertNull(shadowOf(nm).getNotification(CallNotifier.ID_INCOMING))
    }

    @Test fun missedAndChatNotifyOnlyInTheBackgroundAndTheChatTapOpensTheChats() {
        val screen = launch()
        val page = page()
        // While the screen is resumed, neither notification is posted.
        screen.bridge.missed("Ann")
        screen.bridge.chatNotify("Bob", "hi")
        idle()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        screen.pause()
        // Empty names give a generic missed-call title and text, and a generic chat title.
        screen.bridge.missed("")
        screen.bridge.chatNotify("", "hi")
        idle()
        val missed = shadowOf(nm).getNotification(CallNotifier.ID_MISSED)
        assertEquals("Missed call", shadowOf(missed).contentTitle)
        assertEquals("Open Example Desk to see who called", shadowOf(missed).contentText)
        val chat = shadowOf(nm).getNotification(CallNotifier.ID_CHAT)
        assertEquals("New WhatsApp message", shadowOf(chat).contentTitle)
        // Tapping the chat notification opens the screen with an intent that raises "chats".
        screen.newIntent(shadowOf(chat.contentIntent).savedIntent)
        idle()
        assertEquals(listOf("chats"), page.events)
    }

    @Test fun fixSetupOpensEachGrant() {
        val screen = launch()
        val activity = shadowOf(screen.get())
        fun fix(item: String) { screen.bridge.fixSetup(item); idle() }
        // An unknown key starts no activity and asks for no permission.
        fix("other")
        assertNull(activity.nextStartedActivity)
        assertNull(activity.lastRequestedPermission)
        fix("mic")
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), activity.lastRequestedPermission.requestedPermissions.toList())
        // Not yet asked, so the permission dialog is used. Once asked, with the rationale flag
        // false, the settings screen opens instead.
        Store.askedBasics = false
        fix("notifications")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), activity.lastRequestedPermission.requestedPermissions.toList())
        Store.askedBasics = true   // refused for good: Android no longer asks
        fix("notifications")
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        val pkg = Uri.parse("package:${app.packageName}")
        fix("fullscreen")
        // Compared through toUri(0), since Intent has no value equality.
        assertEquals(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg).toUri(0), activity.nextStartedActivity.toUri(0))
        fix("battery")
        assertEquals(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg).toUri(0), activity.nextStartedActivity.toUri(0))
    }

    @Test fun signInAsksTheBasicsOnce() {
        val screen = launch()
        Store.askedBasics = false
        // Sign-in asks for both permissions in one request. After the second sign-in, the last
        // request is checked by identity to show that no new one was made.
        screen.bridge.signedIn(true)
        idle()
        val asked = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        screen.bridge.signedIn(true)
        idle()
        assertTrue(asked === shadowOf(screen.get()).lastRequestedPermission)
    }

    @Test fun quitStopsTheLineAndClosesTheTask() {
        val screen = launch()
        assertFalse(screen.get().isFinishing)
        // quit both asks LineService to stop and finishes the screen.
        screen.bridge.quit()
        idle()
        assertEquals(LineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(screen.get().isFinishing)
    }
}
