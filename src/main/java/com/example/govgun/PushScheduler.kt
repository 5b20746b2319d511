/*
 * Keeps one named WorkManager job that runs PushWorker periodically whenever a network is
 * connected, or cancels that job. Because the work is unique under WORK_NAME, rescheduling with a
 * new interval changes the existing job instead of adding another.
 */
package com.example.govgun

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules (or cancels) the periodic push worker.
 *
 * An interval of 0 hours or less passed to [schedule] cancels the worker.
 */
object PushScheduler {

    private const val TAG = "PushScheduler"
    private const val WORK_NAME = "govgun_push"

    fun schedule(context: Context, intervalHours: Long) {
        // Zero or a negative interval means push is off, so 0 cancels rather than schedules.
        if (intervalHours <= 0) {
            cancel(context)
            return
        }

        // The worker runs only while some network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = PeriodicWorkRequestBuilder<PushWorker>(
            intervalHours, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        // UPDATE changes the spec of an already enqueued job rather than replacing it with a new
        // one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )

        Log.i(TAG, "Scheduled push every ${intervalHours} h")
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        Log.i(TAG, "Cancelled push worker")
    }
}
