/*
 * Runs the foreground service that keeps a notification up for the line, showing the status text
 * or, during a call, the call-styled notification. The status and the in-call flag live in the
 * companion, so setStatus and onCall work at any time. refresh repaints only while a running
 * instance is registered. Otherwise the stored values wait for the first notification that
 * onStartCommand builds. onDestroy unregisters the instance and drops the wake lock that
 * applyAwake keeps in step with Store.keepAwake.
 */
package tech.jalreno.helpline

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/** The foreground service that keeps the phone line up while signed in. */
class LineService : Service() {
    companion object {
        const val ID = 1001
        /**
         * Set in onCreate and cleared in onDestroy, so refresh can tell whether there is a running
         * service whose notification it can replace.
         */
        @Volatile var instance: LineService? = null
            private set

        // Kept here, so a status or call that comes before the service starts still shows.
        private var status = "Connecting…"
        private var inCall = false

        /**
         * startForegroundService requires the service to call startForeground soon after it
         * starts, and onStartCommand does this first.
         */
        fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, LineService::class.java)) }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LineService::class.java)) }

        fun setStatus(ctx: Context, text: String) { status = text; refresh(ctx) }

        /** During a call the notification is the in-call one, with its hang-up button. */
        fun onCall(ctx: Context, on: Boolean) { inCall = on; refresh(ctx) }

        /**
         * Posting under the same ID that startForeground used replaces the foreground notification
         * in place.
         */
        private fun refresh(ctx: Context) {
            val s = instance ?: return
            ctx.getSystemService(NotificationManager::class.java).notify(ID, s.notification())
        }
    }

    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Initialised here as well as in MainActivity, since the service can start without the
        // screen.
        Store.init(this)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, not only the first, and rebuilds the notification from
        // the kept status each time.
        startForeground(ID, notification())
        applyAwake()
        // START_STICKY lets Android recreate the service after its process is killed, then with a
        // null intent, which is ignored here.
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        wake?.release()
        wake = null
        super.onDestroy()
    }

    /** Holds a partial wake lock while keep-awake is on. */
    fun applyAwake() {
        // With keep-awake on and a lock already held, nothing happens, so repeated calls never
        // acquire twice. With reference counting off, one release frees the lock however often it
        // was acquired.
        if (Store.keepAwake && wake == null) {
            wake = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kgf:line")
                .apply { setReferenceCounted(false); acquire() }
        } else if (!Store.keepAwake) {
            wake?.release()
            wake = null
        }
    }

    private fun notification(): Notification {
        // During a call the notification goes to the calls channel with the call style. Otherwise
        // it goes to the line channel with the app name and the kept status, e.g. "Reconnecting…".
        val b = NotificationCompat.Builder(this, if (inCall) App.CH_CALLS else App.CH_LINE)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(getColor(R.color.brand))
            .setOngoing(true)
            .setContentIntent(CallNotifier.activityIntent(this, CallNotifier.ACTION_SHOW, 10))
        if (inCall) b.setCategory(NotificationCompat.CATEGORY_CALL).setStyle(CallNotifier.ongoingStyle(this))
        else b.setContentTitle(getString(R.string.app_name)).setContentText(status)
        return b.build()
    }
}
