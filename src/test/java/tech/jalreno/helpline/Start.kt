package tech.jalreno.helpline

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app here as Android does, the launcher intent to MainActivity (which creates App),
 * under Robolectric, and prints what came up. Not a test: `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val web = launch().get().web
        println("page: " + shadowOf(web).lastLoadedUrl)
        nm.notificationChannels.forEach { println("channel: ${it.id} (${it.name}, importance ${it.importance})") }
        println("bridge attached: " + (shadowOf(web).getJavascriptInterface("Android") is Bridge))
    }
}
