package com.example.govgun

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The page's bridge, added to the WebView as `Android`. The page calls the @JavascriptInterface
 * methods on JavaScript's own thread, so whatever touches the activity or the WebView is posted to
 * the main thread.
 */
class WebAppInterface(private val context: Context, private val activity: MainActivity) {

    companion object {
        private const val POLL_MS = 1000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastStatus: String? = null

    /** Tells the page the VPN status that the service keeps in govgun_vpn_state, when it changes. */
    private val statusPoller = object : Runnable {
        override fun run() {
            val running = context.getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE).getBoolean("running", false)
            val status = if (running) "connected" else "disconnected"
            if (status != lastStatus) {
                lastStatus = status
                callJs("onVpnStatus", "{\"status\":\"ok\",\"data\":\"$status\"}")
            }
            mainHandler.postDelayed(this, POLL_MS)
        }
    }

    /** Runs fn(json) in the page, on the main thread. */
    fun callJs(fn: String, json: String) {
        activity.runOnUiThread { activity.webView.evaluateJavascript("$fn($json)", null) }
    }

    fun startStatusPoller() {
        stopStatusPoller()
        lastStatus = null
        // The first check waits one interval, so the page has loaded when it is told.
        mainHandler.postDelayed(statusPoller, POLL_MS)
    }

    fun stopStatusPoller() = mainHandler.removeCallbacks(statusPoller)

    /** Starts the VPN with the page's server config (a JSON object), asking for permission first when needed. */
    @JavascriptInterface
    fun connect(config: String) {
        val intent = Intent(context, GovGunVpnService::class.java).putExtra(GovGunVpnService.EXTRA_CONFIG, config)
        activity.runOnUiThread { activity.requestVpnAndStart(intent) }
    }

    @JavascriptInterface
    fun disconnect() {
        context.startService(Intent(context, GovGunVpnService::class.java).setAction(GovGunVpnService.ACTION_DISCONNECT))
    }

    @JavascriptInterface
    fun consumeAutoConnect(): Boolean = activity.consumeAutoConnect()

    /** The last insets in px, as {"top":..,"bottom":..}; the page divides them by its devicePixelRatio. */
    @JavascriptInterface
    fun getInsets(): String = "{\"top\":${activity.lastTopInsetPx},\"bottom\":${activity.lastBottomInsetPx}}"

    @JavascriptInterface
    fun openExternalUrl(url: String) = activity.openExternalUrl(url)

    @JavascriptInterface
    fun setAnalyticsCtx(appId: String, sessionId: String) = Analytics.setCtx(context, appId, sessionId)

    /** govgun_settings holds strings only, such as push_url and push_interval_hours. */
    @JavascriptInterface
    fun getSetting(key: String): String = settings().getString(key, "") ?: ""

    @JavascriptInterface
    fun setSetting(key: String, value: String) = settings().edit().putString(key, value).apply()

    private fun settings() = context.getSharedPreferences("govgun_settings", Context.MODE_PRIVATE)
}
