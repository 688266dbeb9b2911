/*
 * Posts the app's call and message notifications and ties the ringing one to CallAudio.
 * showIncoming records the caller and posts a full-screen CallStyle notification. It starts the
 * ring and arms a one-minute main-thread timer. cancelIncoming clears that timer, stops the sound
 * and removes the notification. ongoingStyle reuses the caller stored by the last showIncoming, so
 * it should follow that call. Missed and chat notifications each have a fixed ID, so a new one
 * replaces the previous one of the same kind.
 */
package tech.jalreno.helpline

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * The ringing screen: a CallStyle full-screen notification, so an incoming (or
 * test) call takes over the display. Also posts missed-call and chat
 * notifications.
 */
object CallNotifier {
    /**
     * Posting and cancelling use these fixed IDs, so a repeated showIncoming updates the same
     * incoming-call notification instead of adding another.
     */
    const val ID_INCOMING = 2001
    const val ID_MISSED = 2002
    const val ID_CHAT = 2003

    const val ACTION_SHOW = "tech.jalreno.helpline.SHOW"
    const val ACTION_ANSWER = "tech.jalreno.helpline.ANSWER"
    const val ACTION_DECLINE = "tech.jalreno.helpline.DECLINE"
    const val ACTION_HANGUP = "tech.jalreno.helpline.HANGUP"
    const val ACTION_CHATS = "tech.jalreno.helpline.CHATS"

    /** Whether our ringing notification is on screen. */
    var ringing = false
        private set

    /**
     * Only the failsafe timer is posted to this handler, so removeCallbacksAndMessages(null)
     * cancels exactly that timer.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Both are empty until the first showIncoming; until then ongoingStyle's person falls back to
     * "Unknown caller".
     */
    private var lastName = ""
    private var lastNumber = ""

    /**
     * FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code and intent replace the
     * earlier one's extras rather than create a second one.
     */
    private fun flags() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * ACTION_SHOW is used with request codes 10, 11, 12 and 16, so the distinct req values keep
     * those PendingIntents separate.
     */
    fun activityIntent(ctx: Context, action: String, req: Int): PendingIntent = PendingIntent.getActivity(
        ctx, req,
        Intent(ctx, MainActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        flags()
    )

    /**
     * Decline uses request code 13 and hang-up uses 15, so the two broadcasts to ActionReceiver
     * stay separate PendingIntents.
     */
    fun broadcast(ctx: Context, action: String, req: Int): PendingIntent = PendingIntent.getBroadcast(
        ctx, req,
        Intent(ctx, ActionReceiver::class.java).setAction(action),
        flags()
    )

    /**
     * The name wins, then the number. For example, ("", "555") gives "555" and ("", "") gives
     * "Unknown caller".
     */
    fun person(name: String, number: String) = Person.Builder()
        .setName(name.ifBlank { number.ifBlank { "Unknown caller" } })
        .setImportant(true)
        .build()

    fun showIncoming(ctx: Context, name: String, number: String, ring: Boolean = true) {
        lastName = name
        lastNumber = number

        // The number appears as text only when the title already shows a name. With name "" and
        // number "123", the title is "123" and the text is "Example Desk call".
        val builder = NotificationCompat.Builder(ctx, App.CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFF14532D.toInt())
            .setContentTitle(name.ifBlank { number.ifBlank { "Incoming call" } })
            .setContentText(if (name.isNotBlank() && number.isNotBlank()) number else "Example Desk call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(activityIntent(ctx, ACTION_SHOW, 11))
            // Full-screen intent so the call takes over the screen.
            .setFullScreenIntent(activityIntent(ctx, ACTION_SHOW, 12), true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                person(name, number),
                broadcast(ctx, ACTION_DECLINE, 13),
                activityIntent(ctx, ACTION_ANSWER, 14)
            ))
        // A SecurityException from notify is swallowed, and the ringing flag and ring below still
        // go ahead.
        try {
            NotificationManagerCompat.from(ctx).notify(ID_INCOMING, builder.build())
        } catch (_: SecurityException) {}
        ringing = true

        if (ring) CallAudio.startRinging(ctx)

        // Failsafe: after a minute, drop the ringing notification if the call is idle.
        main.removeCallbacksAndMessages(null)
        // This runs once after 60 s. It cancels only if the notification is still up and the call
        // state is "idle", so an answered call keeps its state.
        main.postDelayed({
            if (ringing && WebHolder.callState == "idle") cancelIncoming(ctx)
        }, 60_000L)
    }

    fun cancelIncoming(ctx: Context) {
        main.removeCallbacksAndMessages(null)
        // The ring stops even when the flag is already false, so any stray sound is always
        // silenced.
        CallAudio.stopRinging(ctx)
        if (!ringing) return
        ringing = false
        NotificationManagerCompat.from(ctx).cancel(ID_INCOMING)
    }

    /** CallStyle for the in-call notification, with a hang-up action. */
    fun ongoingStyle(ctx: Context) = NotificationCompat.CallStyle.forOngoingCall(
        person(lastName, lastNumber),
        broadcast(ctx, ACTION_HANGUP, 15)
    )

    /**
     * A blank name falls back to a generic prompt.
     */
    fun missed(ctx: Context, name: String) {
        val n = NotificationCompat.Builder(ctx, App.CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFF14532D.toInt())
            .setContentTitle("Missed call")
            .setContentText(name.ifBlank { "Open Example Desk to see who called" })
            .setAutoCancel(true)
            .setContentIntent(activityIntent(ctx, ACTION_SHOW, 16))
            .build()
        try { NotificationManagerCompat.from(ctx).notify(ID_MISSED, n) } catch (_: SecurityException) {}
    }

    /** A message notification whose tap opens the app's chats. */
    fun chat(ctx: Context, title: String, body: String) {
        // A blank title gets the default heading, and the body is shown as given.
        val n = NotificationCompat.Builder(ctx, App.CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFF15803D.toInt())
            .setContentTitle(title.ifBlank { "New WhatsApp message" })
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(activityIntent(ctx, ACTION_CHATS, 17))
            .build()
        try { NotificationManagerCompat.from(ctx).notify(ID_CHAT, n) } catch (_: SecurityException) {}
    }
}
