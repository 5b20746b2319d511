/*
 * A WorkManager job that fetches a JSON push from the URL in govgun_settings and shows its title
 * and message as a notification. A failed fetch or parse returns failure, and an empty or missing
 * message succeeds without notifying.
 */
package com.example.govgun

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.net.URL

/**
 * Run by PushScheduler: fetches push_url from govgun_settings, a JSON object with a title and a
 * message, and posts the message as a notification. An empty message posts nothing.
 */
class PushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val TAG = "PushWorker"
        private const val CHANNEL = "govgun_push"
        private const val NOTIFICATION_ID = 2
    }

    override fun doWork(): Result {
        val ctx = applicationContext
        // An unset push_url reads as "", which URL rejects, so that run ends in failure.
        val url = ctx.getSharedPreferences("govgun_settings", Context.MODE_PRIVATE).getString("push_url", "") ?: ""
        val push = try { JSONObject(URL(url).readText()) } catch (e: Exception) {
            Log.w(TAG, "fetch failed: $e")
            return Result.failure()
        }
        val message = push.optString("message")
        if (message.isEmpty()) return Result.success()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // The fixed id 2 makes each new push replace the previous notification rather than stack
        // beside it.
        nm.notify(NOTIFICATION_ID, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(push.optString("title"))
            .setContentText(message)
            .setAutoCancel(true)
            .build())
        return Result.success()
    }
}
