/*
 * Checks in Robolectric that ForkApplication is the running application, that a launcher intent
 * starts MainActivity with its WebView, and that an intent from ForkExoLaunch.buildIntent starts
 * ForkNativePlayerActivity with its player view. It then inflates each layout in R.layout.
 */
package com.welrador.forknewbeta

import android.content.Intent
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app starts from the launcher, both screens start, and every layout inflates. */
@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    @Test
    fun startsBothScreensAndInflatesEveryLayout() {
        assertEquals(ForkApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        // The updater asks a closed port on this machine, never the fixed address.
        RuntimeEnvironment.getApplication().getSharedPreferences("apk_update_prefs", 0)
            .edit().putString("version_url", "http://127.0.0.1:9/appinfo/version_apk.php").commit()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNotNull(main.findViewById(R.id.webView))

        // The only check on the player screen is its view, so a file URL that does not exist is
        // enough to build it.
        val command = JSONObject().put("url", "file:///nonexistent.mp4").put("title", "Clip")
        val playerIntent = ForkExoLaunch.buildIntent(main, "Clip", "file:///nonexistent.mp4", command, false, false)
        val player = Robolectric.buildActivity(ForkNativePlayerActivity::class.java, playerIntent).setup().get()
        assertNotNull(player.findViewById(R.id.fork_player_view))

        val parent = FrameLayout(main)
        val inflater = LayoutInflater.from(main)
        // Reads each static field of R.layout by reflection, and getInt(null) gives the layout id.
        // A null view fails with the field name as the message. With attachToRoot false, the
        // FrameLayout only supplies layout params.
        for (field in R.layout::class.java.fields) {
            assertNotNull(field.name, inflater.inflate(field.getInt(null), parent, false))
        }
    }
}
