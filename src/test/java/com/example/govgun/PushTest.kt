/*
 * Checks push scheduling and the push worker with WorkManager in test mode, where a synchronous
 * executor runs work on the calling thread. Settings reach the scheduler only at an app start, so
 * each case writes them through the bridge and starts the app again. The worker is then driven
 * through the test driver against the body StandInServer serves.
 */
package com.example.govgun

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /**
     * Every WorkInfo under the unique name govgun_push, finished ones included.
     */
    private fun pushWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("govgun_push").get()

    /** Starts the app and waits for its background steps, which end by asking for the notification permission. */
    private fun start(): MainActivity {
        val activity = launch().get()
        // The notification permission request is the last start-up step, so once it appears the
        // scheduling has been done.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        return activity
    }

    /** The page writes the settings through the bridge; they count from the next start. */
    private fun startWith(url: String, hours: String): MainActivity {
        start().bridge.run {
            setSetting("push_url", url)
            setSetting("push_interval_hours", hours)
        }
        return start()
    }

    @Test
    fun pushIsScheduledFromTheSettingsAtStart() {
        startWith(StandInServer.url, "3")
        val work = pushWork().single()
        // "3" hours gives a period of 3 hours, 10,800,000 ms, and the work needs a connected
        // network.
        assertEquals(TimeUnit.HOURS.toMillis(3), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        start()
        // A restart with the same settings leaves exactly one live work item rather than adding
        // another.
        assertEquals(1, pushWork().count { !it.state.isFinished })
        startWith(StandInServer.url, "0")
        // An interval of "0" cancels the scheduled work.
        assertTrue(pushWork().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun intervalFallsBackToTwoHoursAndAnEmptyUrlSchedulesNothing() {
        startWith("", "3")
        assertEquals(listOf<WorkInfo>(), pushWork())
        // A value that is not a number, such as "soon", falls back to 2 hours.
        startWith(StandInServer.url, "soon")
        assertEquals(TimeUnit.HOURS.toMillis(2), pushWork().single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun workerPostsTheServedMessage() {
        startWith(StandInServer.url, "3")
        val id = pushWork().single().id
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        StandInServer.served = """{"title":"GovGun","message":""}"""
        // Meeting the constraints and the period delay runs the periodic work once against the
        // body served at that moment.
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        assertEquals(0, notifications.allNotifications.size)

        StandInServer.served = """{"title":"New servers","message":"Three new servers are up."}"""
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        val notification = notifications.allNotifications.single()
        assertEquals("New servers", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Three new servers are up.", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun notificationPermissionIsAskedAfterTheBackgroundSteps() {
        val permissions = shadowOf(start()).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), permissions.toList())
    }
}
