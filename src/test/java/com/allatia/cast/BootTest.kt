/*
 * Covers the boot broadcast. With start-on-boot enabled, it schedules one JobScheduler job
 * carrying the saved source and delay, and running that job starts the cast service in the
 * foreground. With the setting off, nothing is scheduled, and an unrecognised source name is
 * stored in the job as Screen.
 */
package com.allatia.cast

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.allatia.cast.webrtc.CastSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BootTest : AppTest() {

    private val jobScheduler get() = host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /**
     * The broadcast goes through the host, and pump lets the receiver run before the assertions
     * read the scheduler.
     */
    private fun boot() {
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.pump()
    }

    @Test
    fun bootCastsTheSavedSourceAfterTheSavedDelay() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_start_on_boot", true)
                .putLong("pref_start_on_boot_delay", 10_000L)
                .putString("pref_cast_source_on_boot", "FrontCamera")
                .apply()
        boot()
        assertEquals(10_000L, jobScheduler.allPendingJobs.single().minLatencyMillis)

        // runScheduledJobs fires the pending job at once rather than after the 10 s latency;
        // connect then reports which source the service picked.
        host.runScheduledJobs()
        host.waitUntil("casting") { host.service.isCasting }
        assertNotNull(shadowOf(host.service).lastForegroundNotification)
        assertEquals("FrontCamera", connect().getString("castSource"))
    }

    @Test
    fun bootSchedulesNothingWhenStartOnBootIsOff() {
        boot()
        assertTrue(jobScheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun unknownSavedSourceFallsBackToScreen() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_start_on_boot", true)
                .putString("pref_cast_source_on_boot", "Window")
                .apply()
        boot()
        val job = jobScheduler.allPendingJobs.single()
        // The source travels in the job extras as an enum ordinal; no delay was saved, so the job
        // uses CastJobService's default latency.
        assertEquals(CastSource.Screen.ordinal, job.extras.getInt("CastSource"))
        assertEquals(CastJobService.DEFAULT_DELAY_START_MILLIS, job.minLatencyMillis)
    }
}
