package tech.jalreno.helpline

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * The link between the native side and the page. Events reach the page as a "native" DOM event
 * whose detail is {name, data}; those raised before a page has loaded wait until it has.
 */
object WebHolder {
    @Volatile var activity: MainActivity? = null
    @Volatile var activityVisible = false
    @Volatile var lineOnline = false
    @Volatile var callState = "idle"

    // Touched on the main thread only.
    private var page: WebView? = null
    private val pending = mutableListOf<String>()
    private val main = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) { main.post(block) }

    fun event(name: String, data: String = "") {
        val detail = JSONObject().put("name", name).put("data", data)
        val js = "window.dispatchEvent(new CustomEvent('native', {detail: $detail}))"
        post { page?.evaluateJavascript(js, null) ?: pending.add(js) }
    }

    /** MainActivity hands in its WebView once the page has loaded, and null when it is gone. */
    fun pageLoaded(view: WebView?) {
        page = view
        if (view == null) return
        pending.forEach { view.evaluateJavascript(it, null) }
        pending.clear()
    }
}
