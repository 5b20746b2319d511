package com.example.govgun

import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The app's start on its Android host here, Robolectric (README's start command); not a test.
 * Robolectric creates GovGunApp from the manifest; this does the rest of a device's part.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.govgun.androidx-startup")
        val intent = launcherIntent().putExtra(MainActivity.EXTRA_AUTOSTART_VPN, System.getProperty("autostart") == "true")
        val activity = launch(intent).get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
        println("MainActivity loaded ${shadowOf(activity.webView).lastLoadedUrl}, autostart_vpn=" +
            intent.getBooleanExtra(MainActivity.EXTRA_AUTOSTART_VPN, false))
        println("JavaScript sent to the page last: " + shadowOf(activity.webView).lastEvaluatedJavascript)
    }
}
