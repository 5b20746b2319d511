package com.example.govgun

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import mobile.Mobile

/**
 * Application-level prewarm of the WebView engine and the gomobile runtime,
 * done once per process.
 *
 * Both are best-effort: a failure here is only logged and must NOT crash the app.
 */
class GovGunApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The WebView work runs after onCreate returns. The gomobile load runs alongside it on its
        // own thread.
        prewarmWebView()
        prewarmGomobile()
    }

    private fun prewarmWebView() {
        // Constructing a WebView must happen on the main looper.
        // We post it so it doesn't block Application.onCreate(). destroy() right
        // after — we only needed the engine spun up.
        Handler(Looper.getMainLooper()).post {
            try {
                WebView(applicationContext).destroy()
            } catch (e: Throwable) {
                Log.w(TAG, "WebView prewarm skipped: $e")
            }
        }
    }

    /**
     * A daemon thread, so the prewarm never keeps the process alive.
     */
    private fun prewarmGomobile() {
        // Off-thread so the static-init of mobile.* doesn't sit on the main looper.
        Thread(Runnable {
            // Forces mobile.Mobile (and the gomobile runtime it depends on) to load.
            try { Log.i(TAG, "gomobile prewarmed: ${Mobile.version()}") } catch (e: Throwable) { Log.w(TAG, "gomobile prewarm skipped: $e") }
        }, "gomobile-prewarm").apply { isDaemon = true }.start()
    }

    companion object { private const val TAG = "GovGunApp" }
}
