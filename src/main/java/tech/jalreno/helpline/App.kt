/*
 * Sets up process-wide state when the application starts. The store is initialised first, then the
 * four notification channels are registered under the ids in the companion constants, and finally
 * the FCM token is requested. The token arrives asynchronously, so code that reads Store.pushToken
 * right after startup may not see it yet.
 */
package tech.jalreno.helpline

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging

class App : Application() {
    companion object {
        const val CH_CALLS = "calls"
        const val CH_LINE = "line"
        const val CH_MISSED = "missed"
        const val CH_MESSAGES = "messages"
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the token listener below, which writes Store.pushToken.
        Store.init(this)
        createChannels()
        // Keep the FCM token in the store and pass it on to the page.
        try {
            // Null or blank tokens are dropped, so the stored token is only replaced by a usable
            // value; a failure to get the messaging instance is ignored.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tk ->
                if (!tk.isNullOrBlank()) { Store.pushToken = tk; WebHolder.event("token", tk) }
            }
        } catch (_: Exception) {}
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Rings when a customer or colleague calls you"
            // The channel has high importance but is silent and does not vibrate at channel level.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
        nm.createNotificationChannel(NotificationChannel(CH_LINE, "Phone line status", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Shows that KGF Helpline is online and ready for calls"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(CH_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Calls you did not answer"
        })
        nm.createNotificationChannel(NotificationChannel(CH_MESSAGES, "WhatsApp messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "New customer messages waiting for a reply"
        })
    }
}
