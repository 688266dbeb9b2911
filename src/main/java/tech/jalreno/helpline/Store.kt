/*
 * Holds app state in two SharedPreferences files that init opens once. Any property or function
 * used before init throws, because the lateinit fields are still unset. The session and prefs
 * entries each hold one JSON object string, which is either replaced whole or merged key by key
 * through merge. The other fields are single typed keys in the plain file. Writes use apply, so
 * later reads see the new value at once while the disk write happens asynchronously.
 */
package tech.jalreno.helpline

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Two key/value stores:
 * - "prefs": non-secret UI state — plain SharedPreferences.
 * - "session": session data kept in EncryptedSharedPreferences
 *   (Android Keystore master key).
 */
object Store {
    private lateinit var plain: SharedPreferences
    private lateinit var secure: SharedPreferences

    fun init(ctx: Context) {
        // Only plain is checked, but both fields are assigned in the same call, so every later
        // call returns here without reopening anything.
        if (::plain.isInitialized) return
        plain = ctx.getSharedPreferences("kgf_prefs", Context.MODE_PRIVATE)
        // If the encrypted store cannot be built, a different file name is used, so values saved
        // earlier in kgf_secure cannot be read through the fallback.
        secure = try {
            val master = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                ctx, "kgf_secure", master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Exception) {
            // Keystore unusable: fall back to unencrypted private storage
            // instead of crashing.
            ctx.getSharedPreferences("kgf_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    /** Merges the keys of the JSON object [add] into the JSON object [old]. */
    private fun merge(old: String?, add: String): String {
        // A null or unparseable stored value becomes an empty object, so a corrupt entry is
        // replaced rather than making the merge throw.
        val base = try { JSONObject(old ?: "{}") } catch (_: Exception) { JSONObject() }
        val add = try { JSONObject(add) } catch (_: Exception) { JSONObject() }
        // Keys in add overwrite keys of the same name and all other keys are kept, e.g.
        // {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. The merge is shallow, so a nested
        // object in add replaces the old one whole.
        for (k in add.keys()) base.put(k, add.get(k))
        return base.toString()
    }

    var session: String
        get() = secure.getString("session", "{}") ?: "{}"
        set(v) { secure.edit().putString("session", v).apply() }

    /**
     * The session getter yields "{}" when nothing is stored, so the first merge starts from an
     * empty object.
     */
    fun sessionMerge(json: String) { session = merge(session, json) }
    /**
     * This removes the key rather than writing "{}", and the getter then returns "{}" again.
     */
    fun sessionClear() { secure.edit().remove("session").apply() }

    var prefs: String
        get() = plain.getString("prefs", "{}") ?: "{}"
        set(v) { plain.edit().putString("prefs", v).apply() }

    fun prefsMerge(json: String) { prefs = merge(prefs, json) }

    fun ringVolume(): Float = try {
        val j = JSONObject(prefs)
        // ringvol is read as a percentage, so a stored 50 gives 0.5 and a missing key gives 80,
        // i.e. 0.8. Invalid prefs JSON or a non-numeric value falls into the catch and yields the
        // same 0.8.
        val v = if (j.has("ringvol")) j.getDouble("ringvol") else 80.0
        v.toFloat() / 100f
    } catch (_: Exception) { 0.8f }

    // Only these five ringtone names are accepted; anything else is "phone".
    fun ringtone(): String = try {
        val v = JSONObject(prefs).optString("ringtone", "phone")
        if (v in listOf("phone", "classic", "soft", "digital", "bell")) v else "phone"
    } catch (_: Exception) { "phone" }

    /**
     * PushService checks this before acting on a push, and while it is false incoming pushes are
     * ignored.
     */
    var signedIn: Boolean
        get() = plain.getBoolean("signed_in", false)
        set(v) { plain.edit().putBoolean("signed_in", v).apply() }

    /**
     * keepAwake and bootStart default to true until they are written, while askedBasics defaults
     * to false.
     */
    var keepAwake: Boolean
        get() = plain.getBoolean("keep_awake", true)
        set(v) { plain.edit().putBoolean("keep_awake", v).apply() }

    var bootStart: Boolean
        get() = plain.getBoolean("boot_start", true)
        set(v) { plain.edit().putBoolean("boot_start", v).apply() }

    /** Last known FCM push token. */
    var pushToken: String
        get() = plain.getString("push_token", "") ?: ""
        set(v) { plain.edit().putString("push_token", v).apply() }

    var askedBasics: Boolean
        get() = plain.getBoolean("asked_basics", false)
        set(v) { plain.edit().putBoolean("asked_basics", v).apply() }

}
