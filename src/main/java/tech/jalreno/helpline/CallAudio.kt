package tech.jalreno.helpline

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Call audio + device control, all on AudioManager/PowerManager.
 *
 * - Ringtone: a MediaPlayer (USAGE_NOTIFICATION_RINGTONE +
 *   CONTENT_TYPE_SONIFICATION) looping the bundled ring, volume from the
 *   ring-volume setting. Falls back to the phone's own ringtone when "phone" is
 *   chosen or an asset ring fails to open. A silent device gets nothing on a
 *   real call; vibrate mode only vibrates.
 * - Vibration: a looping call-style pattern on real calls.
 * - In-call audio: MODE_IN_COMMUNICATION plus earpiece/speaker routing. Proximity
 *   screen-off is a PROXIMITY_SCREEN_OFF wake lock; devices without sensor
 *   support simply never engage it.
 * - All best-effort: audio routing must never break answering a call.
 */
object CallAudio {
    /**
     * Shared ring and call state for the whole process; a non-null player means a bundled ring is
     * playing.
     */
    private var player: MediaPlayer? = null
    private var ringtone: Ringtone? = null
    private var activeVibrator: Vibrator? = null
    private var vibrating = false

    private var inCall = false
    private var speakerOn = false
    private var proximity: PowerManager.WakeLock? = null
    // Default vibrator, looked up once from the application context.
    private var appVibrator: Vibrator? = null

    private fun am(ctx: Context) = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun vibrator(ctx: Context): Vibrator {
        // The vibrator is looked up once and cached, so stopVibration can cancel the same instance
        // later.
        appVibrator?.let { return it }
        val appCtx = ctx.applicationContext
        @Suppress("DEPRECATION")
        val v = if (Build.VERSION.SDK_INT >= 31)
            (appCtx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else
            appCtx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        appVibrator = v
        return v
    }

    private fun ringAttrs(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    // ── ringing ──

    private fun playAsset(ctx: Context, name: String): Boolean {
        return try {
            val afd = ctx.assets.openFd("www/assets/rings/$name.wav")
            val mp = MediaPlayer()
            mp.setAudioAttributes(ringAttrs())
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // MediaPlayer has its own reference to the range once setDataSource returns, so the
            // asset descriptor can be closed here.
            afd.close()
            mp.isLooping = true
            // Volume follows the ring-volume setting.
            val v = Store.ringVolume().coerceIn(0.05f, 1f)
            mp.setVolume(v, v)
            mp.prepare()
            mp.start()
            player = mp
            true
        } catch (_: Exception) {
            player = null
            false
        }
    }

    fun startRinging(ctx: Context, test: Boolean = false) {
        // A test ring replaces whatever is ringing.
        if (test) stopRinging(ctx)
        // Already ringing or vibrating: leave it alone.
        if (ringtone?.isPlaying == true) return
        if (player != null) return
        // Vibrate mode leaves only vibrating set, so this guard stops a repeated call from
        // restarting the pattern.
        if (vibrating) return

        val mode = am(ctx).ringerMode
        // Silent device gets nothing on a real call.
        if (mode == AudioManager.RINGER_MODE_SILENT && !test) return

        val which = Store.ringtone()
        // Normal ringer mode (or a test): the chosen bundled ring, or the phone's
        // own ringtone when "phone" is chosen or the asset fails to open.
        // Vibrate mode on a real call plays no sound.
        if ((mode == AudioManager.RINGER_MODE_NORMAL || test)
            && (which == "phone" || !playAsset(ctx, which))
        ) {
            try {
                // If no ringtone was ever chosen on the device, this falls back to the system
                // default URI.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
                    audioAttributes = ringAttrs()
                    // Looping and volume exist only on API 28+. Below that, the ringtone plays
                    // once at its own volume.
                    if (Build.VERSION.SDK_INT >= 28) {
                        isLooping = true
                        volume = Store.ringVolume().coerceIn(0.05f, 1f)
                    }
                    play()
                }
            } catch (_: Exception) {}
        }

        // Vibration alongside the ring on real calls (call-style pattern).
        if (test) return
        try {
            val v = vibrator(ctx)
            if (v.hasVibrator()) {
                // Timings alternate off and on: 0 off, 800 on, 600 off, 800 on, 1600 off. That is
                // a 3.8 s cycle, and repeat index 0 loops it until cancel.
                v.vibrate(
                    VibrationEffect.createWaveform(longArrayOf(0, 800, 600, 800, 1600), 0),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                )
                activeVibrator = v
                vibrating = true
            }
        } catch (_: Exception) {}
    }

    fun stopRinging(ctx: Context) {
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {}
        player = null
        stopVibration(ctx)
    }

    fun stopVibration(ctx: Context) {
        try { activeVibrator?.cancel() } catch (_: Exception) {}
        // The cached default vibrator is cancelled even when no vibration was recorded.
        try { vibrator(ctx).cancel() } catch (_: Exception) {}
        activeVibrator = null
        vibrating = false
    }

    // ── in-call audio ──

    @Synchronized fun startCall(ctx: Context) {
        // No ring may keep sounding over a live call.
        stopRinging(ctx)
        // Repeated startCall calls only stop ringing and never reset routing mid-call.
        if (inCall) return
        inCall = true
        // Every call starts off the speaker, on a headset or the earpiece.
        speakerOn = false
        val audio = am(ctx)
        // The communication mode is set before routing so the device choice applies to call audio.
        try { audio.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
        routeDefault(ctx)
        updateProximity(ctx)
    }

    @Synchronized fun endCall(ctx: Context) {
        stopRinging(ctx)
        if (!inCall) return
        inCall = false
        speakerOn = false
        val audio = am(ctx)
        try {
            // API 31+ drops the chosen communication device. Older versions only switch the
            // speaker off.
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice()
            else @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = false }
            audio.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        updateProximity(ctx)
    }

    private fun routeDefault(ctx: Context) {
        val audio = am(ctx)
        if (Build.VERSION.SDK_INT >= 31) {
            // The first available type in this order wins. If none is listed, routing is left
            // unchanged.
            val devices = audio.availableCommunicationDevices
            // bluetooth → BLE headset → wired headset → USB headset → earpiece
            val pick = listOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            ).firstNotNullOfOrNull { t -> devices.firstOrNull { it.type == t } }
            if (pick != null) try { audio.setCommunicationDevice(pick) } catch (_: Exception) {}
        } else {
            @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = false }
        }
    }

    /** Returns the new speaker state. The page calls it off the main thread, hence the lock. */
    @Synchronized fun setSpeaker(ctx: Context, on: Boolean): Boolean {
        val audio = am(ctx)
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                if (on) {
                    audio.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { audio.setCommunicationDevice(it) }
                } else {
                    routeDefault(ctx)
                }
            } else {
                @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = on }
            }
            // speakerOn changes only if no exception was thrown, so the returned value keeps the
            // old state on failure.
            speakerOn = on
        } catch (_: Exception) {}
        // Switching to the speaker releases the proximity lock, and switching back re-acquires it.
        updateProximity(ctx)
        return speakerOn
    }

    // Proximity wake-lock: screen off when the phone's against your ear.
    // Only while on the earpiece of a live call.
    @Suppress("DEPRECATION")
    private fun updateProximity(ctx: Context) {
        // The lock is wanted only on a live call that is not on the speaker.
        val want = inCall && !speakerOn
        try {
            // The lock is acquired at most once. Non-reference-counted means one release frees it.
            if (want && proximity == null) {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    // Capped at three hours in case endCall never runs.
                    proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "kgf:proximity")
                        .apply { setReferenceCounted(false); acquire(3 * 60 * 60 * 1000L) }
                }
            } else if (!want) {
                proximity?.let {
                    // The screen stays off until the sensor no longer reports something near, so
                    // it does not light up against the ear.
                    it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                    proximity = null
                }
            }
        } catch (_: Exception) {}
    }

}
