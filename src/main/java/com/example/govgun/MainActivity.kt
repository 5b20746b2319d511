/*
 * Hosts a single WebView that loads a bundled HTML page and exposes WebAppInterface to it as
 * "Android", so the page acts as the app's UI. Calls go both ways. The activity pushes inset
 * sizes, theme changes, VPN permission results and autostart hints into JavaScript through
 * bridge.callJs, while the bridge calls back into requestVpnAndStart, consumeAutoConnect and
 * openExternalUrl. Startup work that touches preferences and the running-service list runs on a
 * background thread, then returns to the main thread for the notification prompt. Starting the VPN
 * goes through the system consent dialog when needed, and the service intent is held until the
 * result arrives.
 */
package com.example.govgun

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Boolean extra asking the page to connect the VPN as soon as it can; it is read in both
         * onCreate and onNewIntent.
         */
        const val EXTRA_AUTOSTART_VPN = "autostart_vpn"
    }

    lateinit var webView: WebView
    lateinit var bridge: WebAppInterface

    /**
     * A single daemon thread, so the startup tasks below run strictly in order and never keep the
     * process alive.
     */
    private val backgroundInitExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "main-act-init").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written by the inset listeners on the main thread; kept in pixels and converted to dp only
     * when sent to the page.
     */
    @Volatile var lastTopInsetPx: Int = 0
        private set
    @Volatile var lastBottomInsetPx: Int = 0
        private set
    /**
     * Set by an autostart intent and cleared by consumeAutoConnect.
     */
    @Volatile var pendingAutoConnect: Boolean = false
        private set

    /**
     * Launchers are registered as field initializers because registration must happen before the
     * activity reaches STARTED; the notification result is not used.
     */
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    /**
     * Service intent parked while the system VPN consent dialog is showing; it is cleared whatever
     * the outcome.
     */
    private var pendingStartIntent: Intent? = null

    /**
     * On consent, starts the parked intent and tells the page it is connecting; on refusal, sends
     * an error status instead.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            pendingStartIntent?.let { doStartVpnService(it) }
            bridge.callJs("onVpnStatus", "{\"status\":\"ok\",\"data\":\"connecting\"}")
        } else {
            Log.w(TAG, "VPN permission denied")
            bridge.callJs("onVpnStatus", "{\"status\":\"error\",\"data\":\"VPN permission denied\"}")
        }
        pendingStartIntent = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        bridge = WebAppInterface(this, this)

        // JavaScript and DOM storage are needed by the page and the bridge; LOAD_NO_CACHE makes
        // every load bypass the HTTP cache.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            allowFileAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // The page's scripts reach the bridge under the name "Android"; adding it before loadUrl
        // lets the first page load see it.
        webView.addJavascriptInterface(bridge, "Android")
        webView.webViewClient = ExternalLinkWebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.setBackgroundColor(Color.parseColor("#FEFEFE"))
        webView.loadUrl("file:///android_asset/index.html")

        // Inset handling is installed only on Android 15 and up; on older versions both inset
        // fields stay 0 and nothing is pushed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // The top inset covers both the system bars and any display cutout; the insets are
            // returned unconsumed so other views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
                val sb = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
                )
                lastTopInsetPx = sb.top
                pushInsetsToCss()
                insets
            }
            ViewCompat.requestApplyInsets(webView)
            // Keyboard height is the gap below the visible frame: with a 2400 px root and a
            // visible bottom at 1500, it is 900; coerceAtLeast turns negative gaps into 0, and the
            // page is updated only when the value changes.
            webView.viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                webView.getWindowVisibleDisplayFrame(r)
                val keyboardHeight = (webView.rootView.height - r.bottom).coerceAtLeast(0)
                if (keyboardHeight != lastBottomInsetPx) {
                    lastBottomInsetPx = keyboardHeight
                    pushInsetsToCss()
                }
            }
        }

        // The poller is started here and stopped in onDestroy.
        bridge.startStatusPoller()

        // Clears a stale "running" flag first, so the Analytics call on the same thread reads the
        // corrected value.
        backgroundInitExecutor.execute {
            try { reconcileVpnStatePref() } catch (e: Exception) { Log.w(TAG, "reconcile: $e") }
            Analytics.recoverOnStart(this, getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE).getBoolean("running", false))
            try { startPushScheduler() }    catch (e: Exception) { Log.w(TAG, "pushScheduler: $e") }
            // Posted back to the main thread so the permission dialog is launched from the UI
            // thread.
            mainHandler.post {
                requestNotificationPermission()
            }
        }

        // Only a true extra sets the flag; a missing intent or extra leaves it unchanged.
        val auto = intent?.getBooleanExtra(EXTRA_AUTOSTART_VPN, false) == true
        if (auto) pendingAutoConnect = true

        // Back first walks the WebView history. At the start of the history, the callback disables
        // itself and re-dispatches, so the default behaviour (finishing the activity) runs instead
        // of this callback again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    /**
     * Read-and-clear: it returns true at most once for each time the flag is set.
     */
    fun consumeAutoConnect(): Boolean {
        val v = pendingAutoConnect
        pendingAutoConnect = false
        return v
    }

    override fun onDestroy() {
        // The isInitialized guard covers an onDestroy that follows an onCreate which stopped
        // before the bridge was built.
        if (::bridge.isInitialized) bridge.stopStatusPoller()
        // Interrupts startup work that is still queued or running.
        backgroundInitExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Converts px to dp before sending. With density 3.0, a 120 px top inset becomes 40.0. A
     * non-positive density falls back to 1 so the division stays finite.
     */
    private fun pushInsetsToCss() {
        if (!::bridge.isInitialized) return
        val density = resources.displayMetrics.density.let { if (it > 0f) it else 1f }
        val topDp    = lastTopInsetPx    / density
        val bottomDp = lastBottomInsetPx / density
        bridge.callJs(
            "__ggApplyInsets",
            "{\"top\":$topDp,\"bottom\":$bottomDp}"
        )
    }

    /**
     * Clears a "running" flag left set although the VPN service is no longer alive, then refreshes
     * the widgets so they follow the cleared flag.
     */
    private fun reconcileVpnStatePref() {
        val prefs = getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE)
        val wasRunning = prefs.getBoolean("running", false)
        if (!wasRunning) return

        // A missing ActivityManager or a failing query returns early and leaves the flag as is.
        // The return inside let leaves the whole function because let is inline.
        val am: ActivityManager? = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val running = am?.let {
            try {
                @Suppress("DEPRECATION")
                it.getRunningServices(50).any { svc ->
                    svc.service.className == GovGunVpnService::class.java.name
                }
            } catch (e: Exception) {
                Log.w(TAG, "reconcileVpnStatePref: getRunningServices failed: $e")
                return
            }
        } ?: return

        if (!running) {
            Log.w(TAG, "Stale running=true pref but service not alive — clearing")
            prefs.edit().putBoolean("running", false).apply()
            VpnWidget.updateAll(this)
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from Android 13; earlier versions need no runtime
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun startPushScheduler() {
        val prefs = getSharedPreferences("govgun_settings", Context.MODE_PRIVATE)
        // A missing or non-numeric interval falls back to 2 hours, so "abc" gives 2, while "0"
        // reaches PushScheduler, which then cancels the worker.
        val hours = prefs.getString("push_interval_hours", "2")?.toLongOrNull() ?: 2L
        val url   = prefs.getString("push_url", "") ?: ""
        // While no push URL is stored, nothing is scheduled or cancelled.
        if (url.isNotEmpty()) PushScheduler.schedule(this, hours)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // For an already running activity the flag is set before the page is nudged, so a
        // consumeAutoConnect call made in response sees it.
        if (intent.getBooleanExtra(EXTRA_AUTOSTART_VPN, false)) {
            pendingAutoConnect = true
            bridge.callJs("__ggMaybeAutoConnect", "")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sent as a quoted string such as "dark"; only UI_MODE_NIGHT_YES counts as dark, and an
        // undefined night mode counts as light.
        val nightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val theme = if (nightMode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
        if (::bridge.isInitialized) {
            bridge.callJs("__ggOnSystemThemeChanged", "\"$theme\"")
        }
    }

    fun requestVpnAndStart(serviceIntent: Intent) {
        // prepare returns null once the user has already granted VPN consent to this app, so the
        // service starts directly. Otherwise the consent dialog is launched and the service intent
        // waits in pendingStartIntent.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            pendingStartIntent = serviceIntent
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            doStartVpnService(serviceIntent)
        }
    }

    private fun doStartVpnService(intent: Intent) {
        startForegroundService(intent)
        Log.i(TAG, "GovGunVpnService start requested")
    }

    /**
     * Opens the URL in an external app (browser, mail client, etc.) with a plain
     * `Intent.ACTION_VIEW`. Unparsable URLs and URLs without a handler are only logged.
     */
    fun openExternalUrl(url: String) {
        val uri = try { Uri.parse(url) } catch (e: Exception) {
            Log.w(TAG, "openExternalUrl: bad uri '$url': $e"); return
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // NEW_TASK lets the target app open in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "openExternalUrl: no handler for '$url'")
        }
    }

    private inner class ExternalLinkWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // Both overloads funnel into handle; returning true means the WebView does not load
            // the URL itself.
            val url = request.url?.toString()
            return handle(url)
        }

        @Deprecated("for API < 24", ReplaceWith("shouldOverrideUrlLoading(view, request)"))
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            return handle(url)
        }

        private fun handle(url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            val scheme = Uri.parse(url).scheme?.lowercase() ?: return false
            return when (scheme) {
                // Local WebView content — never leave the WebView.
                "file", "about", "data", "blob" -> false
                // Anything else (http, https, mailto, tel, ftp, …) goes to an external app.
                else -> { openExternalUrl(url); true }
            }
        }
    }
}
