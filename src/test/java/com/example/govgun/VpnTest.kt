/*
 * Runs the VPN service end to end under Robolectric. The page's connect and disconnect go through
 * the bridge, the intents they start are fed to a ServiceController, and the results are read from
 * the running flag, the widget's text and the analytics events StandInServer receives. Further
 * cases drive Analytics directly to check crash reporting, recovery of a session left by a killed
 * process, and the rules for duration and identity.
 */
package com.example.govgun

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Analytics keeps its open session here as cur_start, cur_last_alive, cur_server and
     * cur_proto, with times in seconds.
     */
    private val analytics = app.getSharedPreferences("govgun_analytics", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * source is passed through to the session start event, as the first case checks.
     */
    private val config = """{"host":"vpn.example","port":443,"key":"k1","source":"widget"}"""

    @Before
    fun setUp() {
        StandInServer.posted.clear()
        ShadowVpnService.setPrepareResult(null) // VPN permission granted before
    }

    private fun running() = app.getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE).getBoolean("running", false)
    private fun widgetText(id: Int) = (widgets.getViewFor(id) as TextView).text.toString()
    private fun now() = System.currentTimeMillis() / 1000

    /** The page's connect, through the bridge; then the host starts the service that was asked for. */
    private fun connect(activity: MainActivity, config: String): ServiceController<GovGunVpnService> {
        activity.bridge.connect(config)
        // With permission already granted, the activity starts the service at once. Its intent is
        // taken from the app and delivered as start command 1.
        return Robolectric.buildService(GovGunVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun disconnect(activity: MainActivity, service: ServiceController<GovGunVpnService>) {
        activity.bridge.disconnect()
        // The disconnect intent goes to the same service instance, so it shuts down the session
        // that connect opened.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    /**
     * Reads the first event of a posted body's events array.
     */
    private fun event(body: JSONObject?) = body!!.getJSONArray("events").getJSONObject(0)

    @Test
    fun connectRunsTheServiceAndStartsTheSession() {
        val widget = widgets.createWidget(VpnWidget::class.java, R.layout.widget_vpn)
        val activity = launch().get()
        activity.bridge.setAnalyticsCtx("app-1", "sid-1")
        val service = connect(activity, config).get()

        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(running())
        assertEquals("VPN on", widgetText(widget))
        val body = StandInServer.nextEvent()!!
        assertEquals("app-1", body.getString("app_id"))
        assertEquals("sid-1", body.getString("session_id"))
        val start = event(body)
        assertEquals("vpn_session_start", start.getString("event"))
        assertEquals("app://native/android", start.getString("url"))
        // The start event's data joins host and port as server and adds the proto, the platform
        // and the config's source.
        assertEquals("""{"server":"vpn.example:443","proto":"tcp","platform":"android","source":"widget"}""",
            start.getJSONObject("data").toString())
    }

    @Test
    fun disconnectEndsTheSession() {
        val widget = widgets.createWidget(VpnWidget::class.java, R.layout.widget_vpn)
        val activity = launch().get()
        activity.bridge.setAnalyticsCtx("app-1", "sid-1")
        val service = connect(activity, config)
        // Back-dates the session start by 90 s and clears the keep-alive, so both the heartbeat
        // and the duration can be checked.
        analytics.edit().putLong("cur_start", now() - 90).putLong("cur_last_alive", 0).commit()
        // Sixty seconds is one HEARTBEAT_MS, which fires the heartbeat once and moves
        // cur_last_alive up to now.
        idleFor(60)
        assertTrue(analytics.getLong("cur_last_alive", 0) >= now() - 1)

        disconnect(activity, service)
        assertFalse(running())
        assertEquals("VPN off", widgetText(widget))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("vpn_session_start", event(StandInServer.nextEvent()).getString("event"))
        val end = event(StandInServer.nextEvent())
        assertEquals("vpn_session_end", end.getString("event"))
        assertEquals("user", end.getJSONObject("data").getString("end_reason"))
        // 90 s of back-dating plus the test's own run time gives 90, or 91 if a second boundary
        // passes.
        assertTrue(end.getJSONObject("data").getLong("duration_sec") in 90..91)
    }

    @Test
    fun engineThatFailsToStartSendsCrashThenEnd() {
        val activity = launch().get()
        activity.bridge.setAnalyticsCtx("app-1", "sid-1")
        // An empty host makes Mobile.start throw, so the session shows start, crash and end in
        // that order.
        val service = connect(activity, """{"host":"","port":443}""")

        assertFalse(running())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("vpn_session_start", event(StandInServer.nextEvent()).getString("event"))
        val crash = event(StandInServer.nextEvent())
        assertEquals("vpn_crash", crash.getString("event"))
        assertTrue(crash.getJSONObject("data").getString("detail").contains("no remote host to dial"))
        val end = event(StandInServer.nextEvent())
        assertEquals("crash", end.getJSONObject("data").getString("end_reason"))
    }

    @Test
    fun startClearsStaleStateAndRecoversAKilledSession() {
        // What a killed process leaves: running=true and an open session with its last keep-alive.
        app.getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE).edit().putBoolean("running", true).commit()
        val widget = widgets.createWidget(VpnWidget::class.java, R.layout.widget_vpn)
        analytics.edit().putString("sid", "sid-1").putLong("cur_start", 1000).putLong("cur_last_alive", 1540)
            .putString("cur_server", "vpn.example:443").putString("cur_proto", "tcp").commit()

        launch()
        // Start-up runs on its own thread, so the looper is idled until the stale flag and the
        // widget are cleared.
        waitUntil { !running() && widgetText(widget) == "VPN off" }
        val end = event(StandInServer.nextEvent()).getJSONObject("data")
        assertEquals("killed_recovered", end.getString("end_reason"))
        // The recovered session ends at its last keep-alive: 1540 - 1000 gives 540 s.
        assertEquals(540, end.getInt("duration_sec"))
        assertEquals("vpn.example:443", end.getString("server"))
    }

    @Test
    fun nothingIsSentWithoutASessionId() {
        val activity = launch().get()
        disconnect(activity, connect(activity, config))
        // Without setAnalyticsCtx there is no session id, so neither start nor end is posted
        // within the two-second wait.
        assertNull(StandInServer.nextEvent())
    }

    @Test
    fun widgetTapOpensTheAppToConnect() {
        val widget = widgets.createWidget(VpnWidget::class.java, R.layout.widget_vpn)
        assertEquals("VPN off", widgetText(widget))
        widgets.getViewFor(widget).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_AUTOSTART_VPN, false))
    }

    @Test
    fun recoveryWaitsForAStoppedVpnAndAnIdentity() {
        analytics.edit().putLong("cur_start", 1000).putLong("cur_last_alive", 900).commit()
        // Nothing is recovered while the VPN still runs, nor while no identity is set, so
        // cur_start stays 1000.
        Analytics.recoverOnStart(app, true)
        Analytics.recoverOnStart(app, false)
        assertEquals(1000, analytics.getLong("cur_start", 0))
        Analytics.setCtx(app, " ", "sid-1")
        Analytics.recoverOnStart(app, false)
        val body = StandInServer.nextEvent()!!
        assertEquals("APP_ID_PLACEHOLDER", body.getString("app_id"))
        // The last keep-alive, 900, is before the start, 1000, so the duration is held at 0 rather
        // than -100. The session is then cleared, so no second event follows.
        assertEquals(0, event(body).getJSONObject("data").getInt("duration_sec"))
        assertNull(StandInServer.nextEvent())
    }

    @Test
    fun sessionEndClearsTheSessionAndNeverGoesNegative() {
        Analytics.setCtx(app, "app-1", "sid-1")
        Analytics.heartbeat(app)
        // A heartbeat with no open session writes no keep-alive.
        assertFalse(analytics.contains("cur_last_alive"))
        Analytics.sessionStart(app, "vpn.example:443", "tcp", "manual")
        // A start 1000 s in the future would give a negative duration, which is sent as 0. The
        // second sessionEnd finds the session cleared and sends nothing.
        analytics.edit().putLong("cur_start", now() + 1000).commit()
        Analytics.sessionEnd(app, "user")
        Analytics.sessionEnd(app, "user")
        assertEquals("vpn_session_start", event(StandInServer.nextEvent()).getString("event"))
        assertEquals(0, event(StandInServer.nextEvent()).getJSONObject("data").getInt("duration_sec"))
        assertNull(StandInServer.nextEvent())
        assertFalse(analytics.contains("cur_server"))
    }
}
