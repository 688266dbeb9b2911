/*
 * Updates the app itself. start checks the server-given URL, hash and version on the caller's
 * thread. A worker thread then reuses or downloads the APK, checks its hash and the archive's
 * package name and version, and hands install to WebHolder.post. While a worker is active the
 * running flag makes start return early, and finally clears it whether the worker succeeds or
 * fails. Every outcome goes to tell with the state progress, error, permission or ready.
 */
package tech.jalreno.helpline

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * In-place self-update: downloads the APK to the cache, checks its
 * SHA-256, package name and version, then opens the installer.
 * Progress and results are reported to the WebView as "update" events.
 */
object Updater {
    /**
     * Volatile, so the reset the worker makes in finally is seen by later start calls on other
     * threads.
     */
    @Volatile private var running = false

    /**
     * Every payload has state, pct and message keys, e.g.
     * {"state":"progress","pct":42,"message":""}.
     */
    private fun tell(state: String, pct: Int = 0, message: String = "") {
        WebHolder.event(
            "update",
            JSONObject().put("state", state).put("pct", pct).put("message", message).toString(),
        )
    }

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                // read returns at least one byte or -1 at end of stream, so this check ends the
                // loop only at EOF.
                if (n <= 0) break
                d.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, the same format start requires of
        // sha, so the two can be compared as plain strings.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    fun start(ctx: Context, url: String, sha: String, version: String) {
        if (running) return
        val theUrl = try { URL(url) } catch (_: Exception) { null }
        // This accepts only https URLs, exactly 64 lowercase hex characters, and a three-part
        // version of one to three digits each such as 2.10.3. Uppercase hex is rejected.
        if (theUrl == null || theUrl.protocol != "https" ||
            !sha.matches(Regex("^[a-f0-9]{64}$")) ||
            !version.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))
        ) {
            tell("error", 0, "The update details from the server are not valid. Try again later.")
            return
        }
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // The version is part of the file name, so a file from an earlier attempt at the same
        // version is kept for reuse.
        val out = File(dir, "KGF-Helpline-$version.apk")
        // Every other file is deleted, including stale .part files and APKs of other versions.
        dir.listFiles()?.forEach { if (it.name != out.name) it.delete() }
        // The flag is set only after validation, so a rejected request never blocks later calls.
        running = true
        Thread {
            try {
                // An existing file whose hash already matches is used without touching the
                // network.
                if (!out.exists() || sha256(out) != sha) download(theUrl, out)
                if (sha256(out) != sha) {
                    out.delete()
                    return@Thread tell(
                        "error",
                        message = "The downloaded file did not pass the safety check. Try again.",
                    )
                }
                // With flags 0 only packageName and versionName are read, and a null result means
                // the file could not be parsed as an APK.
                val pi = ctx.packageManager.getPackageArchiveInfo(out.path, 0)
                if (pi == null || pi.packageName != ctx.packageName || pi.versionName != version) {
                    out.delete()
                    return@Thread tell(
                        "error",
                        message = "This update file is not KGF Helpline $version. " +
                            "Ask your admin to check the upload.",
                    )
                }
                // finally clears running as soon as install is posted, before install itself runs.
                WebHolder.post { install(ctx, out) }
            } catch (_: Exception) {
                tell(
                    "error",
                    message = "The update could not be downloaded. Check the internet and try again.",
                )
            } finally {
                running = false
            }
        }.start()
    }

    private fun download(u: URL, out: File) {
        val part = File(out.path + ".part")
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.instanceFollowRedirects = true
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            // contentLengthLong is -1 when the server sends no length, and progress then stays at
            // 0.
            val total = c.contentLengthLong
            var got = 0L
            var lastPct = -1
            c.inputStream.use { ins ->
                part.outputStream().use { o ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = ins.read(buf)
                        if (n <= 0) break
                        o.write(buf, 0, n)
                        got += n
                        // For example, 3,200,000 of 6,400,000 bytes gives 50, and an event is sent
                        // only when this whole-number percent changes.
                        val pct = if (total > 0) (got * 100 / total).toInt() else 0
                        if (pct != lastPct) {
                            lastPct = pct
                            tell("progress", pct)
                        }
                    }
                }
            }
            // The file is renamed only after the stream ends, so out never holds a partial
            // download.
            if (!part.renameTo(out)) throw IllegalStateException("rename")
        } finally {
            c.disconnect()
            // After a successful rename part no longer exists, so this delete only removes a
            // leftover from a failed download.
            part.delete()
        }
    }

    fun install(ctx: Context, apk: File) {
        // Prefer the visible activity as the caller; without one, start
        // the screen in a new task.
        val act = WebHolder.activity
        val caller: Context = act ?: ctx
        val flags = if (act == null) Intent.FLAG_ACTIVITY_NEW_TASK else 0
        // Without permission to install from unknown sources, the user is sent to that settings
        // screen and install stops there. Calling start again later reuses the cached file if its
        // hash still matches.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            tell("permission", 100)
            caller.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"),
                ).apply { addFlags(flags) },
            )
            return
        }
        // The authority must match a FileProvider declared for packageName + ".files", and the
        // file must lie in one of that provider's configured paths.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", apk)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(flags or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            caller.startActivity(i)
            // ready means only that the installer screen was opened; the result of the
            // installation is not reported.
            tell("ready", 100)
        } catch (_: Exception) {
            tell(
                "error",
                message = "Android could not open the installer. " +
                    "Download the app again from the portal's /get page.",
            )
        }
    }
}
