package tech.jalreno.helpline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Decline and Hang up buttons of the call notifications. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            CallNotifier.ACTION_DECLINE -> { CallNotifier.cancelIncoming(ctx); WebHolder.event("decline") }
            CallNotifier.ACTION_HANGUP -> WebHolder.event("hangup")
        }
    }
}
