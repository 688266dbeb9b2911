/*
 * Drives the update path through the bridge: each call to installUpdate gets a URL, hash and
 * version, and the test reads the events sent to the page until the outcome arrives. A local HTTPS
 * MockWebServer serves the packaged app's own bytes. The tests cover refusal before any request,
 * the installer hand-off and reuse of a matching file, the permission route, and removal of files
 * that fail a check.
 */
package tech.jalreno.helpline

import android.content.Intent
import android.provider.Settings
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

// The JDK's TLS serves the local test server on every machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /** The packaged app (this package, version 1.6.1) stands for the update. */
    private val apk = File("target/app.ap_").readBytes()
    /**
     * Lowercase hex digest of the served bytes; an uppercase copy is refused, so this exact format
     * is what counts as valid.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val server = MockWebServer()
    private val screen = launch()
    private val page = page()

    @Before fun serve() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        // The default factory trusts the generated localhost certificate, so HTTPS connections
        // that use it accept the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        server.start()
    }

    @After fun stop() = server.close()

    /**
     * Defaults describe a valid update of the packaged 1.6.1 served by the local server.
     */
    private fun update(sha: String = this.sha, version: String = "1.6.1", url: String = server.url("/app.apk").toString()) {
        val before = page.events.size
        screen.bridge.installUpdate(url, sha, version)
        // Only events after the recorded count are checked, and progress events are skipped, so
        // last() is the outcome of this call.
        idleUntil { page.events.drop(before).any { !it.contains("\"progress\"") } }
    }

    private fun serveApk() = server.enqueue(MockResponse.Builder().body(Buffer().write(apk)).build())
    private fun last() = page.events.last()

    @Test fun badDetailsAreRefused() {
        // A plain-http URL, an uppercase hash and a two-part version; a null URL means the
        // server's own URL.
        for ((u, s, v) in listOf(Triple("http://localhost/app.apk", sha, "1.6.1"), Triple(null, sha.uppercase(), "1.6.1"), Triple(null, sha, "1.6"))) {
            update(s, v, u ?: server.url("/app.apk").toString())
            assertTrue(last().contains("are not valid"))
        }
        // No request at all shows the details are checked before any download.
        assertEquals(0, server.requestCount)
    }

    @Test fun aVerifiedDownloadOpensTheInstallerAndIsKept() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        serveApk()
        update()
        assertTrue(page.events.any { it.contains("\"progress\",\"pct\":100") })
        assertTrue(last().contains("\"ready\""))
        val installer = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://tech.jalreno.helpline.files/updates/KGF-Helpline-1.6.1.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        update()   // the file on hand has the right hash: no second download
        assertEquals(1, server.requestCount)
        // Without permission to install packages, the outcome is a permission event and the
        // unknown-sources settings screen opens.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        update()
        assertTrue(last().contains("\"permission\""))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen.get()).nextStartedActivity.action)
    }

    @Test fun aFileThatFailsTheChecksIsRemoved() {
        val updates = File(app.cacheDir, "updates")
        serveApk()
        // A well-formed hash that does not match the served bytes.
        update(sha = "0".repeat(64))
        assertTrue(last().contains("did not pass the safety check"))
        assertTrue(updates.list()!!.isEmpty())
        serveApk()
        // The hash matches, but the package inside is 1.6.1, so the version check rejects it.
        update(version = "1.6.2")
        assertTrue(last().contains("is not KGF Helpline 1.6.2"))
        assertTrue(updates.list()!!.isEmpty())
        server.enqueue(MockResponse.Builder().code(404).build())
        update()
        assertTrue(last().contains("could not be downloaded"))
        assertFalse(File(updates, "KGF-Helpline-1.6.1.apk").exists())
    }
}
