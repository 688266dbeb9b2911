/*
 * Exposes native functions to JavaScript in a WebView, and Android calls each @JavascriptInterface
 * method on a background thread, not the main thread. Getters and setters read or write Store
 * directly. Work on services, notifications, audio or the activity is posted to the main looper
 * through ui(), which returns at once and swallows failures, so the page gets no error back. Call
 * and sign-in events fan out to LineService, CallNotifier and CallAudio, while WebHolder keeps the
 * flags later calls consult. clipGet is the only method that waits for a main-thread result.
 */
package tech.jalreno.helpline

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Everything the web layer may ask of the native side. */
class Bridge(private val ctx: Context) {
    // Run on the main looper, swallowing any exception the block throws.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted blocks run after the calling method has returned, so return values such as
     * setKeepAwake's echo the request, not the outcome.
     */
    private fun ui(block: () -> Unit) = main.post { try { block() } catch (_: Exception) {} }

    // -- persistent storage ------------------------------------------------

    @JavascriptInterface fun storeGet(): String = Store.session
    @JavascriptInterface fun storeSet(json: String) { Store.sessionMerge(json) }
    @JavascriptInterface fun storeClear() { Store.sessionClear() }
    @JavascriptInterface fun prefsGet(): String = Store.prefs
    @JavascriptInterface fun prefsSet(json: String) { Store.prefsMerge(json) }

    // -- device preferences ------------------------------------------------

    @JavascriptInterface fun keepAwake(): Boolean = Store.keepAwake
    @JavascriptInterface fun setKeepAwake(on: Boolean): Boolean {
        Store.keepAwake = on
        ui { LineService.instance?.applyAwake() }   // apply live without restarting
        return on
    }

    @JavascriptInterface fun bootStart(): Boolean = Store.bootStart
    @JavascriptInterface fun setBootStart(on: Boolean): Boolean { Store.bootStart = on; return on }
    @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

    /** "Android · <brand> <model>", at most 80 characters. */
    @JavascriptInterface fun deviceName(): String {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // The prefix check ignores case, so maker "motorola" with model "moto g" gives "Android ·
        // moto g", while "samsung" with "SM-A536B" gives "Android · Samsung SM-A536B".
        val name = if (model.startsWith(Build.MANUFACTURER, true)) model else "$maker $model"
        return "Android · $name".take(80)
    }

    // -- line / call state from the web layer -------------------------------

    @JavascriptInterface
    fun status(text: String) {
        // Only the prefix matters and the match is case-sensitive, so any other text marks the
        // line offline; the flag is set at once, before the posted notification update.
        WebHolder.lineOnline = text.startsWith("Online")
        ui { LineService.setStatus(ctx, text) }
    }

    @JavascriptInterface
    fun signedIn(on: Boolean) {
        // Persisted immediately; BootReceiver reads this flag to decide whether to restart the
        // line.
        Store.signedIn = on
        ui {
            if (on) {
                LineService.start(ctx)
                WebHolder.activity?.askBasicsOnce()
            } else {
                CallNotifier.cancelIncoming(ctx)
                LineService.stop(ctx)
            }
        }
    }

    /** Incoming call: show the ringing notification. */
    @JavascriptInterface
    fun incoming(json: String) {
        // Malformed JSON falls back to an empty object, so the ringing notification still shows,
        // with an empty name and number.
        val o = try { JSONObject(json) } catch (_: Exception) { JSONObject() }
        val name = o.optString("name", "")
        val number = o.optString("number", "")
        ui { CallNotifier.showIncoming(ctx, name, number) }
    }

    /** Call lifecycle: active call audio routing. */
    @JavascriptInterface
    fun callState(state: String) {
        // Recorded synchronously so that testRing can compare it with "idle".
        WebHolder.callState = state
        ui {
            // Any state other than "active" or "outgoing", including unknown strings, ends the
            // call; both branches cancel the incoming notification.
            when (state) {
                "active", "outgoing" -> { CallNotifier.cancelIncoming(ctx); CallAudio.startCall(ctx); LineService.onCall(ctx, true) }
                else -> { CallNotifier.cancelIncoming(ctx); CallAudio.endCall(ctx); LineService.onCall(ctx, false) }
            }
        }
    }

    /** Missed call — system notification when backgrounded. */
    @JavascriptInterface
    fun missed(name: String) {
        // Visibility is read on the calling thread; nothing is shown while the activity is
        // visible.
        if (!WebHolder.activityVisible) ui { CallNotifier.missed(ctx, name) }
    }

    // -- self-update --------------------------------------------------------

    /** Hand a new APK's URL, checksum and version to the updater. */
    @JavascriptInterface
    fun installUpdate(url: String, sha256: String, version: String) {
        Updater.start(ctx.applicationContext, url, sha256, version)
    }

    /** A new WhatsApp message — system notification when backgrounded. */
    @JavascriptInterface
    fun chatNotify(title: String, body: String) {
        if (!WebHolder.activityVisible) ui { CallNotifier.chat(ctx, title, body) }
    }

    // -- audio routing --------------------------------------------------------

    @JavascriptInterface fun speaker(on: Boolean): Boolean = CallAudio.setSpeaker(ctx, on)

    /** Test ring — on=start preview sound, off=stop it while no call is going on. */
    @JavascriptInterface fun testRing(on: Boolean) { ui {
        // Turning the preview off only stops ringing when the call state is "idle", so it cannot
        // stop ringing during a call.
        if (on) CallAudio.startRinging(ctx, true)
        else if (WebHolder.callState == "idle") CallAudio.stopRinging(ctx)
    } }

    // -- FCM wake token -------------------------------------------------------

    @JavascriptInterface fun pushToken(): String = Store.pushToken

    // -- Setup Assistant -------------------------------------------------------

    @JavascriptInterface
    fun setupStatus(): String {
        // Each entry from Setup.status becomes one key of a flat JSON object.
        val m = Setup.status(ctx)
        val o = JSONObject()
        for ((k, v) in m) o.put(k, v)
        return o.toString()
    }

    @JavascriptInterface
    fun fixSetup(item: String) { ui { WebHolder.activity?.fixSetup(item) } }

    // -- clipboard ---------------------------------------------------------------

    @JavascriptInterface
    fun clipGet(): String {
        // out is written on the main thread; if the two-second wait times out, an empty string is
        // returned even if the clip is read later.
        var out = ""; val latch = CountDownLatch(1)
        main.post {   // clipboard is read on the main thread
            try {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = cm.primaryClip
                if (clip != null && clip.itemCount > 0)
                    out = clip.getItemAt(0).coerceToText(ctx)?.toString() ?: ""
            } catch (_: Exception) {}
            latch.countDown()
        }
        latch.await(2, TimeUnit.SECONDS)   // bounded: never hang the binder thread
        return out
    }

    @JavascriptInterface
    fun clipSet(text: String): Boolean {
        ui {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Number", text))
        }
        // Returns true before the clip is set, and failures inside the block are swallowed.
        return true
    }

    // -- lifecycle --------------------------------------------------------------

    @JavascriptInterface
    fun quit() {
        // Store.signedIn is left unchanged, so unlike signing out, a later broadcast to
        // BootReceiver can bring the line back.
        ui {
            LineService.stop(ctx)
            WebHolder.activity?.finishAndRemoveTask()
        }
    }
}
