package tech.jalreno.helpline

import android.app.NotificationManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.Executors

// Shared by the tests. The app's objects (Store, WebHolder, CallAudio…) live on across the tests of
// one run, as in one process, so each test sets the state that it rests on.

val app: App get() = RuntimeEnvironment.getApplication() as App
val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done], for work that other threads hand to it. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(); Thread.sleep(5)
    }
}

/** Calls [call] as the page does, on a thread of its own, while the main looper runs. */
fun <T> fromPage(call: () -> T): T {
    val thread = Executors.newSingleThreadExecutor()
    val f = thread.submit(call)
    thread.shutdown()
    idleUntil { f.isDone }
    return f.get()
}

/** Starts the screen as the launcher does. */
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

val ActivityController<MainActivity>.bridge get() = shadowOf(get().web).getJavascriptInterface("Android") as Bridge

/** Stands for the loaded page, keeping each event handed to it as "name data". */
class Page : WebView(app) {
    val events = mutableListOf<String>()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        val o = JSONObject(script.substringAfter("detail: ").removeSuffix("}))"))
        events += (o.getString("name") + " " + o.getString("data")).trim()
    }
}

fun page() = Page().also { WebHolder.pageLoaded(it) }
