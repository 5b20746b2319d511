/*
 * Records the lifecycle of a VPN session in SharedPreferences and reports it as JSON events over
 * HTTP POST. sessionStart writes the open-session keys (cur_*), and heartbeat refreshes
 * cur_last_alive. sessionEnd, crash and recoverOnStart read those keys, clear them and post an end
 * event with a computed duration. Every event passes through post, which wraps it with the stored
 * app_id and sid and hands the send to one background thread. Nothing is sent until setCtx has
 * stored a non-blank sid. cur_start also works as the open-session flag: a value of 0 or no value
 * means no session is open.
 */
package com.example.govgun

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Native analytics for the Android app.
 *
 * Sends VPN session events (vpn_session_start / end / crash) to the analytics
 * endpoint under the stored app_id + session_id. Events carry the url
 * app://native/android.
 *
 * app_id + session_id are stored via setCtx; events are skipped until a
 * session_id is present.
 */
object Analytics {
    private const val TAG = "GGAnalytics"
    private const val API_URL = "https://api.analytics.example/Analitica/api/analytics.php"
    private const val APP_ID_FALLBACK = "APP_ID_PLACEHOLDER" // Android app_id
    private const val PREFS = "govgun_analytics"

    /**
     * A single daemon thread sends events one at a time in the order they were submitted, so a
     * start goes out before its end, and this executor never keeps the process alive.
     */
    private val pool = Executors.newSingleThreadExecutor { r ->
        Thread(r, "gg-analytics").apply { isDaemon = true }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores the app_id and session_id used for all events. */
    fun setCtx(ctx: Context, appId: String, sid: String) {
        // A blank appId is replaced by the fallback, so post always has an id. A blank sid is
        // stored as given, and post then skips every event.
        prefs(ctx).edit()
            .putString("app_id", appId.ifBlank { APP_ID_FALLBACK })
            .putString("sid", sid)
            .apply()
    }

    fun sessionStart(ctx: Context, server: String, proto: String, source: String) {
        try {
            // Times are in epoch seconds. Start and last-alive begin equal, so a session killed
            // before any heartbeat is recovered with duration 0.
            val now = System.currentTimeMillis() / 1000
            prefs(ctx).edit()
                .putLong("cur_start", now)
                .putLong("cur_last_alive", now)
                .putString("cur_server", server)
                .putString("cur_proto", proto)
                .putString("cur_source", source)
                .apply()
            post(ctx, "vpn_session_start", JSONObject()
                .put("server", server)
                .put("proto", proto)
                .put("platform", "android")
                .put("source", source))
        } catch (e: Exception) { Log.w(TAG, "sessionStart: $e") }
    }

    /** Keep-alive marker so a dead process can bound the session duration. */
    fun heartbeat(ctx: Context) {
        try {
            val p = prefs(ctx)
            if (p.getLong("cur_start", 0L) == 0L) return
            p.edit().putLong("cur_last_alive", System.currentTimeMillis() / 1000).apply()
        } catch (_: Exception) {}
    }

    fun sessionEnd(ctx: Context, reason: String) {
        try {
            val p = prefs(ctx)
            val start = p.getLong("cur_start", 0L)
            if (start == 0L) return
            val server = p.getString("cur_server", "") ?: ""
            val proto = p.getString("cur_proto", "") ?: ""
            // The result is clamped at 0 if the clock moved backwards; for example, start 1000 and
            // now 1600 give 600.
            val duration = ((System.currentTimeMillis() / 1000) - start).coerceAtLeast(0)
            // The keys are cleared before posting, so a later call, such as the one from crash
            // after an explicit end, returns early and sends no duplicate end event.
            p.edit().remove("cur_start").remove("cur_last_alive")
                .remove("cur_server").remove("cur_proto").remove("cur_source").apply()
            post(ctx, "vpn_session_end", JSONObject()
                .put("server", server)
                .put("proto", proto)
                .put("platform", "android")
                .put("duration_sec", duration)
                .put("end_reason", reason))
        } catch (e: Exception) { Log.w(TAG, "sessionEnd: $e") }
    }

    fun crash(ctx: Context, detail: String) {
        try {
            val p = prefs(ctx)
            // This reads cur_server and cur_proto before the sessionEnd call below clears them.
            // The detail text is capped at 1500 characters.
            post(ctx, "vpn_crash", JSONObject()
                .put("server", p.getString("cur_server", "") ?: "")
                .put("proto", p.getString("cur_proto", "") ?: "")
                .put("platform", "android")
                .put("detail", detail.take(1500)))
        } catch (e: Exception) { Log.w(TAG, "crash: $e") }
        // This runs even if the crash post threw, and it closes any open session with reason crash
        // as a second event.
        sessionEnd(ctx, "crash")
    }

    /** If the VPN is NOT running now but a session is still recorded as open,
     *  close it as killed, using the last keep-alive as its end. */
    fun recoverOnStart(ctx: Context, isVpnRunning: Boolean) {
        try {
            val p = prefs(ctx)
            val start = p.getLong("cur_start", 0L)
            if (start == 0L) return
            if (isVpnRunning) return // legitimately still running
            // This check comes before the keys are cleared, so the open session is kept until an
            // identity exists and can still be recovered on a later start.
            if (p.getString("sid", "").isNullOrBlank()) return // no identity → skip
            val lastAlive = p.getLong("cur_last_alive", start)
            val server = p.getString("cur_server", "") ?: ""
            val proto = p.getString("cur_proto", "") ?: ""
            p.edit().remove("cur_start").remove("cur_last_alive")
                .remove("cur_server").remove("cur_proto").remove("cur_source").apply()
            // The last heartbeat, not the current time, serves as the end: start 1000 with last
            // alive 1600 reports 600 seconds, however long the process stayed dead.
            val duration = (lastAlive - start).coerceAtLeast(0)
            post(ctx, "vpn_session_end", JSONObject()
                .put("server", server)
                .put("proto", proto)
                .put("platform", "android")
                .put("duration_sec", duration)
                .put("end_reason", "killed_recovered"))
        } catch (e: Exception) { Log.w(TAG, "recoverOnStart: $e") }
    }

    private fun post(ctx: Context, event: String, data: JSONObject) {
        val p = prefs(ctx)
        // The prefs are read on the caller's thread; only the network call is deferred to the
        // pool.
        val appId = p.getString("app_id", APP_ID_FALLBACK)?.ifBlank { APP_ID_FALLBACK } ?: APP_ID_FALLBACK
        val sid = p.getString("sid", "") ?: ""
        if (sid.isBlank()) {
            Log.w(TAG, "skip $event — no session_id yet")
            return
        }
        val body = JSONObject()
            .put("app_id", appId)
            .put("session_id", sid)
            .put("events", JSONArray().put(JSONObject()
                .put("event", event)
                .put("url", "app://native/android")
                .put("data", data)
                .put("t", System.currentTimeMillis() / 1000)))
            .toString()
        // A failed send is only logged; the event is neither retried nor queued.
        pool.execute {
            try { httpPost(body) } catch (e: Exception) { Log.w(TAG, "send failed: $e") }
        }
    }

    private fun httpPost(body: String) {
        val conn = (URL(API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The response body is read to the end and then discarded; only the status code is
            // logged.
            val s = if (code in 200..299) conn.inputStream else conn.errorStream
            s?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }
            Log.i(TAG, "sent ($code)")
        } finally {
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }
}
