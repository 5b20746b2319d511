/*
 * Drives MainActivity under Robolectric and checks what reaches the page: the loaded asset and the
 * Android bridge, the once-a-second VPN status, the permission flow for connect, autostart, theme
 * and insets, back navigation and external links. Most checks read the last JavaScript evaluated
 * in the WebView, so each step's result is whichever call the activity made last.
 */
package com.example.govgun

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the exact call the page receives, for example
     * onVpnStatus({"status":"ok","data":"connected"}).
     */
    private fun status(status: String, data: String) = "onVpnStatus({\"status\":\"$status\",\"data\":\"$data\"})"

    @Test
    fun appAndPageStartFromTheLauncher() {
        val activity = launch().get()
        assertTrue(app is GovGunApp)
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertSame(activity.bridge, shadowOf(activity.webView).getJavascriptInterface("Android"))
        // Waits for the prewarm thread, so its log line exists before the log is read.
        Thread.getAllStackTraces().keys.filter { it.name == "gomobile-prewarm" }.forEach { it.join() }
        assertEquals(listOf("gomobile prewarmed: gojni stand-in 1.0"), ShadowLog.getLogsForTag("GovGunApp").map { it.msg })
    }

    @Test
    fun pollerTellsThePageTheStatusUntilStopped() {
        val controller = launch()
        val activity = controller.get()
        // One second of looper time fires the poller's first delayed check, which reports the
        // initial off state.
        idleFor(1)
        assertEquals(status("ok", "disconnected"), lastJs(activity))
        val state = app.getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE)
        state.edit().putBoolean("running", true).commit()
        idleFor(1)
        assertEquals(status("ok", "connected"), lastJs(activity))
        // Once the activity is torn down the poller no longer runs, so the later false flag never
        // reaches the page.
        controller.pause().stop().destroy()
        state.edit().putBoolean("running", false).commit()
        idleFor(2)
        assertEquals(status("ok", "connected"), lastJs(activity))
    }

    @Test
    fun connectAsksForVpnPermission() {
        // A non-null prepare intent means the user must still grant VPN permission, so connect
        // starts that dialog for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val activity = launch().get()
        val config = """{"host":"vpn.example","port":443,"key":"k"}"""

        activity.bridge.connect(config)
        // Refusing the dialog reports an error to the page and starts no service.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(status("error", "VPN permission denied"), lastJs(activity))
        assertNull(shadowOf(app).nextStartedService)

        activity.bridge.connect(config)
        // Granting it tells the page it is connecting and starts the service with the config
        // string unchanged.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(status("ok", "connecting"), lastJs(activity))
        val started = shadowOf(app).nextStartedService
        assertEquals(GovGunVpnService::class.java.name, started.component!!.className)
        assertEquals(config, started.getStringExtra(GovGunVpnService.EXTRA_CONFIG))
    }

    @Test
    fun autostartIntentConnectsOncePerIntent() {
        val controller = launch(launcherIntent().putExtra(MainActivity.EXTRA_AUTOSTART_VPN, true))
        val bridge = controller.get().bridge
        assertTrue(bridge.consumeAutoConnect())
        // The autostart request is consumed once. A new intent arms it again and calls the page to
        // check.
        assertFalse(bridge.consumeAutoConnect())
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_AUTOSTART_VPN, true))
        assertEquals("__ggMaybeAutoConnect()", lastJs(controller.get()))
        assertTrue(bridge.consumeAutoConnect())
    }

    @Test
    fun themeAndInsetsReachThePage() {
        RuntimeEnvironment.setQualifiers("xxhdpi")
        val controller = launch()
        val activity = controller.get()
        val night = Configuration(activity.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        controller.configurationChange(night)
        assertEquals("__ggOnSystemThemeChanged(\"dark\")", lastJs(activity))

        ViewCompat.dispatchApplyWindowInsets(activity.webView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 0)).build())
        // At xxhdpi the density is 3, so 96 px of top inset reaches the page as 32.0, while
        // getInsets still answers in raw px.
        assertEquals("__ggApplyInsets({\"top\":32.0,\"bottom\":0.0})", lastJs(activity))
        assertEquals("{\"top\":96,\"bottom\":0}", activity.bridge.getInsets())
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        val activity = launch().get()
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/index.html")
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/index.html#push")
        // With two history entries, the first back goes back inside the page. The second, with
        // nothing left behind it, finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun externalLinksOpenElsewhereLocalOnesStay() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // Drains every activity started since the last call and keeps only ACTION_VIEW ones.
        val views = { generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList() }
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "file:///android_asset/index.html"))
        assertEquals(listOf<Intent>(), views())
        // An upper-case HTTPS scheme is still treated as external: the WebView does not load it,
        // and a view intent carries the URL as written.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "HTTPS://example.org/help"))
        assertEquals("HTTPS://example.org/help", views().single().dataString)
    }
}
