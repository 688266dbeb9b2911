/*
 * Builds a fresh snapshot of four permission and system settings each time it is called, reading
 * live system state and storing nothing.
 */
package tech.jalreno.helpline

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Reports which call prerequisites (mic, notifications, full-screen
 * intents, battery exemption) are granted.
 */
object Setup {
    /**
     * Nothing is cached, so a permission the user grants in system settings shows up on the next
     * call.
     */
    fun status(ctx: Context): Map<String, Boolean> {
        // linkedMapOf keeps the keys in the order mic, notifications, fullscreen, battery. Below
        // API 34, fullscreen is always reported as granted and canUseFullScreenIntent is never
        // called.
        return linkedMapOf(
            "mic" to (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED),
            "notifications" to NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
            "fullscreen" to (Build.VERSION.SDK_INT < 34 ||
                ctx.getSystemService(NotificationManager::class.java)
                    .canUseFullScreenIntent()),
            "battery" to (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName),
        )
    }

}
