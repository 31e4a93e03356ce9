/*
 * Runs the APK update check end to end under Robolectric, with the installed build taken as 1.1.0,
 * code 10. Each test writes a local UpdateServer's version URL into the checker's preferences and
 * starts MainActivity so the check runs. It then pumps the main looper until an offer dialog, a
 * toast or a server hit appears. The served file is the one-entry zip built in setUp, so any
 * download ends in the signature-mismatch path. Assertions read the checker's preferences, the
 * cached download, ApkUpdateChecker.downloadJob and the server's hit counters. tearDown dismisses
 * any dialog and lets pending work finish before it tells the checker the activity paused and
 * deletes the zip.
 */
package com.welrador.forknewbeta.update

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welrador.forknewbeta.MainActivity
import com.welrador.forknewbeta.R
import com.welrador.forknewbeta.idleUntil
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.update.UpdateServer

@RunWith(RobolectricTestRunner::class)
class ApkUpdateCheckerTest {

    /**
     * Kept so a test can pause and resume the same activity; set anew by each call to check().
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var apk: File

    @Before
    fun setUp() {
        // Any small zip: it is not signed like the installed app.
        apk = File.createTempFile("update", ".apk")
        // One entry holding a single byte.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.write(1) }
    }

    @After
    fun tearDown() {
        // Null when no dialog was ever shown.
        ShadowDialog.getLatestDialog()?.dismiss()
        settle()
        // The guard covers a test that fails before check() assigns the activity.
        if (::activity.isInitialized) ApkUpdateChecker.onActivityPaused(activity)
        apk.delete()
    }

    /** Lets a check that has no visible outcome finish. */
    private fun settle() {
        // Idling alone only runs what is already queued on the main looper, so 50 rounds with a 10
        // ms sleep give background work about half a second to post its results.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** Points the updater at [server] and starts MainActivity, which checks on start. */
    private fun check(server: UpdateServer) {
        // commit() rather than apply(), so the URL is stored before the activity's startup check
        // reads it.
        ApkUpdateChecker.prefs(RuntimeEnvironment.getApplication()).edit()
            .putString(ApkUpdateChecker.KEY_VERSION_URL, server.versionUrl).commit()
        // setup() drives create, start and resume, and the check starts here.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun offer(): Dialog {
        idleUntil("offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun newerBuildIsOfferedAndLaterSnoozesForADay() {
        // The timestamp is read as Unix seconds; the message must show it in day.month.year form.
        UpdateServer("1.2.0", 11, apk, timestamp = 1700049600).use { server ->
            check(server)
            val dialog = offer()
            val message = dialog.findViewById<TextView>(R.id.apk_update_message)!!.text.toString()
            // The message is passed as the failure text, so a failed match shows what was
            // displayed.
            assertTrue(message, message.contains("1.1.0") && message.contains("1.2.0") && message.contains("15.11.2023"))

            dialog.findViewById<View>(R.id.apk_update_btn_later)!!.performClick()
            settle()
            assertFalse(dialog.isShowing)
            // The snooze end minus now.
            val left = ApkUpdateChecker.prefs(activity).getLong("snooze_until_ms", 0) - System.currentTimeMillis()
            // Accepts 23 to 24 hours, which leaves room for time spent between the click and this
            // read.
            assertTrue("$left", left in TimeUnit.HOURS.toMillis(23)..TimeUnit.DAYS.toMillis(1))

            // While snoozed the server is not even asked.
            ApkUpdateChecker.checkOnStartup(activity)
            settle()
            // Still 1: only the startup query reached the server.
            assertEquals(1, server.versionHits.get())
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun equalOrOlderBuildIsNotOffered() {
        // Equal code and name; lower code with a higher name (the code decides).
        for ((version, code) in listOf("1.1.0" to 10, "2.0.0" to 9)) {
            UpdateServer(version, code, apk).use { server ->
                check(server)
                // Waits for the version query so that the absence of a dialog is checked after the
                // versions were compared.
                idleUntil("query") { server.versionHits.get() == 1 }
                settle()
            }
        }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedCheckIsSilent() {
        val server = UpdateServer("1.2.0", 11, apk)
        // Closed before the check, so the version request fails.
        server.close()
        check(server)
        settle()
        assertNull(ShadowDialog.getLatestDialog())
        // No toast either: the failure is silent.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun downloadFailingSignatureCheckIsClearedWithItsMessage() {
        UpdateServer("1.2.0", 11, apk).use { server ->
            check(server)
            // Installing downloads the unsigned zip.
            offer().findViewById<View>(R.id.apk_update_btn_install)!!.performClick()
            val mismatch = activity.getString(R.string.apk_update_install_signature_mismatch)
            idleUntil("signature message") { ShadowToast.getTextOfLatestToast() == mismatch }
            settle()
            val prefs = ApkUpdateChecker.prefs(activity)
            // Both the pending URL and the ready flag must be gone.
            assertFalse(prefs.contains("pending_apk_url") || prefs.contains("downloaded_apk_ready"))
            assertFalse(File(activity.cacheDir, "fork_update.apk").exists())
            // No download job is left behind.
            assertNull(ApkUpdateChecker.downloadJob)
        }
    }

    @Test
    fun installDuringAResumedDownloadWaitsForItAndLeavesNoRoomForAThird() {
        // Starts with no permits. As the steps below rely on, each released permit lets one held
        // APK download finish.
        val hold = Semaphore(0, true)
        UpdateServer("1.2.0", 11, apk, hold = hold).use { server ->
            try {
                // A download left pending by an earlier run resumes with MainActivity.
                ApkUpdateChecker.prefs(RuntimeEnvironment.getApplication()).edit()
                    .putString("pending_apk_url", server.apkUrl).commit()
                check(server)
                // The resumed download has reached the server and is now held.
                idleUntil("resumed download") { server.apkHits.get() == 1 }
                offer().findViewById<View>(R.id.apk_update_btn_install)!!.performClick()
                settle()
                // The install download waits until the resumed one has stopped writing the file.
                assertEquals(1, server.apkHits.get())
                // Frees the resumed download; only then does the install download reach the
                // server.
                hold.release()
                idleUntil("install download") { server.apkHits.get() == 2 }
                settle()
                // The install download still runs: resuming again starts no third one.
                controller.pause().resume()
                settle()
                assertEquals(2, server.apkHits.get())
                // Lets the install download finish, which ends in the signature mismatch.
                hold.release()
                val mismatch = activity.getString(R.string.apk_update_install_signature_mismatch)
                idleUntil("signature message") { ShadowToast.getTextOfLatestToast() == mismatch }
            } finally {
                // Extra permits, so a held download is not left waiting when an assertion fails
                // before the releases.
                hold.release(10)
            }
        }
    }
}
