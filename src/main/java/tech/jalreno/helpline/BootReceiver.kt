package tech.jalreno.helpline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Bring the line back online when signed in; after a boot only if boot start is enabled. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Store.init(ctx)
        val boot = intent.action == Intent.ACTION_BOOT_COMPLETED
        // Any other registered broadcast brings the line back without the boot opt-in.
        if (Store.signedIn && (!boot || Store.bootStart)) LineService.start(ctx)
    }
}
