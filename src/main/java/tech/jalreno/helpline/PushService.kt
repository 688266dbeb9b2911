package tech.jalreno.helpline

import android.os.Handler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase push handling: stores the push token and, on an incoming
 * push, starts the line service and wakes the WebView bridge.
 */
class PushService : FirebaseMessagingService() {

    /**
     * Store may not be initialized yet when the service runs on its own, so init first; repeated
     * calls return early.
     */
    override fun onNewToken(token: String) {
        Store.init(applicationContext)
        Store.pushToken = token
        WebHolder.event("token", token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        Store.init(applicationContext)
        // Pushes are dropped entirely while signed out: no service start, no wake, no call screen.
        if (!Store.signedIn) return
        val data = msg.data
        // Start the line service and wake the WebView bridge.
        LineService.start(applicationContext)
        WebHolder.event("wake")

        // Line not connected yet: show the incoming call from the push data.
        if (data["type"] == "call" &&
            !WebHolder.lineOnline && WebHolder.callState == "idle") {
            // onMessageReceived runs on a background thread, so the incoming-call screen is posted
            // to the main looper.
            Handler(mainLooper).post {
                CallNotifier.showIncoming(applicationContext,
                    data["name"] ?: "", data["number"] ?: "")
            }
        }
    }
}
