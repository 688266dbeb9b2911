/*
 * Hosts the bundled page in a WebView and exposes a Bridge to it as "Android". Notification
 * intents are routed to the page both on a cold start, from onCreate, and on later arrivals, from
 * onNewIntent. The screen registers itself and its visibility with WebHolder. The WebView is
 * handed over only when a load finishes, so events raised earlier queue until then. askBasicsOnce
 * and fixSetup request runtime permissions or open the system settings screens. Neither reports a
 * result back.
 */
package tech.jalreno.helpline

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

/** The app's screen: the bundled page in a WebView, with the Bridge as its "Android" object. */
class MainActivity : Activity() {
    lateinit var web: WebView
        private set

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Store.init(this)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            // The bridge gets the application context, not this activity.
            addJavascriptInterface(Bridge(applicationContext), "Android")
            webViewClient = object : WebViewClient() {
                // This fires on each load, so a reload hands the view in again and flushes
                // anything queued meanwhile.
                override fun onPageFinished(view: WebView, url: String?) { WebHolder.pageLoaded(view) }
            }
            loadUrl("file:///android_asset/www/index.html")
        }
        setContentView(web)
        WebHolder.activity = this
        // The creating intent is handled here because onNewIntent only sees intents that reach an
        // existing instance. For example, a cold start from Answer raises "answer" before the page
        // has loaded, and WebHolder queues it.
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the latest intent rather than the one that created
        // the activity.
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() { super.onResume(); WebHolder.activityVisible = true }
    /**
     * Visibility is cleared before super.onPause, so the screen counts as hidden as soon as it
     * starts leaving the foreground.
     */
    override fun onPause() { WebHolder.activityVisible = false; super.onPause() }

    override fun onDestroy() {
        // Only the registered activity clears the holder, because a newer instance may already
        // have replaced it. Clearing the page makes later events queue instead of reaching a
        // destroyed view.
        if (WebHolder.activity === this) { WebHolder.activity = null; WebHolder.pageLoaded(null) }
        web.destroy()
        super.onDestroy()
    }

    private fun handle(i: Intent?) {
        when (i?.action) {
            // The ringing call's full-screen intent: over the lock screen, turning the screen on.
            CallNotifier.ACTION_SHOW -> if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else @Suppress("DEPRECATION") window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
            CallNotifier.ACTION_ANSWER -> WebHolder.event("answer")
            CallNotifier.ACTION_CHATS -> WebHolder.event("chats")
        }
    }

    /** Microphone and notifications, asked once after the first sign-in. */
    fun askBasicsOnce() {
        // The flag is saved before the request, so this method never asks again, even if the
        // dialog was dismissed.
        if (Store.askedBasics) return
        Store.askedBasics = true
        val want = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that it is not
        // requested.
        if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
        requestPermissions(want.toTypedArray(), 1)
    }

    /** Opens the grant for one of Setup.status's keys. */
    fun fixSetup(item: String) {
        val pkg = Uri.parse("package:$packageName")
        when (item) {
            "mic" -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            "notifications" -> {
                // The dialog is used when the permission is missing and either the basics were
                // never asked or the rationale flag is still set. Once a refusal has stuck, the
                // flag reads false and the settings screen opens instead. Below API 33 the
                // settings screen always opens.
                val p = Manifest.permission.POST_NOTIFICATIONS
                // Android asks again only until it was refused for good; after that, the settings.
                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED &&
                    (!Store.askedBasics || shouldShowRequestPermissionRationale(p))
                ) requestPermissions(arrayOf(p), 3)
                else startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            }
            "fullscreen" -> if (Build.VERSION.SDK_INT >= 34)
                // This settings screen exists from API 34. Below that, the "fullscreen" key does
                // nothing, and so does any unknown key.
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg))
            "battery" -> @Suppress("BatteryLife")
                // This action asks the user, in a system dialog, to exempt the app from battery
                // optimizations.
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg))
        }
    }
}
