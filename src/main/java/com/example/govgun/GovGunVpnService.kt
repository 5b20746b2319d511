/*
 * Runs the VPN as a foreground service. A start command builds a tun that takes all IPv4 traffic
 * and hands its fd, with the host, port and key from the page's JSON config, to the Go engine. A
 * disconnect command, a revoke or a failed start each end in shutdown. connect and shutdown
 * bracket one analytics session, with a heartbeat every minute between them. The running flag in
 * govgun_vpn_state, read by the widget and the page, is true only from a successful start to
 * shutdown.
 */
package com.example.govgun

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import mobile.ClientConfig
import mobile.Mobile
import mobile.Protector
import org.json.JSONObject
import java.net.InetAddress

/**
 * The VPN: builds the tun from the page's config and hands both to the Go engine. What the rest of
 * the app reads of it is govgun_vpn_state's running flag, the widget and the analytics session.
 */
class GovGunVpnService : VpnService() {

    companion object {
        private const val TAG = "GovGunVpnService"
        const val EXTRA_CONFIG = "config"
        const val ACTION_DISCONNECT = "com.example.govgun.DISCONNECT"
        private const val CHANNEL = "govgun_vpn"
        private const val NOTIFICATION_ID = 1
        private const val TUN_ADDRESS = "10.111.0.2"
        private const val TUN_PREFIX = 24
        private const val MTU = 1500
        private const val PROTO = "tcp"
        private const val HEARTBEAT_MS = 60_000L
    }

    /**
     * Non-null exactly while a tun is open. onStartCommand checks it, so a second start while
     * connected keeps the running tunnel and ignores the new config.
     */
    private var tun: ParcelFileDescriptor? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself, so it runs every HEARTBEAT_MS on the main thread until shutdown removes it.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            Analytics.heartbeat(this@GovGunVpnService)
            mainHandler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            shutdown("user")
        } else {
            // Started with startForegroundService, so startForeground comes before anything else.
            startForeground(NOTIFICATION_ID, notification())
            if (tun == null) connect(intent?.getStringExtra(EXTRA_CONFIG) ?: "{}")
        }
        // START_NOT_STICKY means the system does not recreate the service after its process dies,
        // so a true running flag and an open analytics session can be left behind.
        return START_NOT_STICKY
    }

    override fun onRevoke() = shutdown("revoked")

    private fun connect(json: String) {
        val config = JSONObject(json)
        val host = config.optString("host")
        val port = config.optLong("port")
        // The session starts before the try, so a failed start still reports start, then crash,
        // then end. A missing port reads as 0, giving for example "vpn.example:0".
        Analytics.sessionStart(this, "$host:$port", PROTO, config.optString("source", "manual"))
        try {
            // establish() gives null when the app is not (or no longer) prepared for VPN.
            val fd = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(MTU)
                .addAddress(InetAddress.getByName(TUN_ADDRESS), TUN_PREFIX)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish() ?: throw IllegalStateException("VPN not prepared: no tun")
            tun = fd
            Mobile.start(ClientConfig().apply {
                remoteHost = host
                remotePort = port
                key = config.optString("key")
                tunFD = fd.fd.toLong()
                tunAddr = "$TUN_ADDRESS/$TUN_PREFIX"
                tunMTU = MTU.toLong()
                // The engine passes each socket it opens to VpnService.protect, which keeps that
                // socket's traffic out of this tun, so the engine's own link to the server does
                // not route back into it.
                protector = Protector { socket -> protect(socket.toInt()) }
            })
            // Only reached after Mobile.start returns, so the flag and the widget show on only for
            // a started engine.
            setRunning(true)
            mainHandler.postDelayed(heartbeat, HEARTBEAT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "start failed: $e")
            Analytics.crash(this, Log.getStackTraceString(e))
            shutdown("crash")
        }
    }

    private fun shutdown(reason: String) {
        // Each step is guarded on its own, so a failing stop or close still lets the flag, the
        // session end and stopSelf run. It also runs with no tun open, as after a failed start.
        mainHandler.removeCallbacks(heartbeat)
        try { Mobile.stop() } catch (e: Exception) { Log.w(TAG, "stop: $e") }
        try { tun?.close() } catch (e: Exception) { Log.w(TAG, "close tun: $e") }
        tun = null
        setRunning(false)
        Analytics.sessionEnd(this, reason)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun setRunning(running: Boolean) {
        getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE).edit().putBoolean("running", running).apply()
        VpnWidget.updateAll(this)
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.vpn_on))
            .setOngoing(true)
            .build()
    }
}
