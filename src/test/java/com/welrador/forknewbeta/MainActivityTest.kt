/*
 * Checks MainActivity under Robolectric. start() builds the activity with an optional deep-link
 * Uri and then picks up the WebView and the script bridge registered under
 * MainActivity.JS_INTERFACE. Tests act as the page would, calling bridge methods such as play,
 * setExternalPlayer and torrServe. They read the outcome from the shadow activity's next started
 * activity or service, the latest toast, or the WebView's last evaluated script. Other tests cover
 * the timing of short and long back presses through ForkBackExitHandler, and the ForkExoJsBridge
 * helpers that evaluate script in the page.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import com.welrador.forknewbeta.player.isPortraitConfiguration
import com.welrador.forknewbeta.torrserve.ForkTorrServeService
import com.welrador.forknewbeta.tv.TvPreviewDeepLink
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * These fields are set by start(), so each test calls it before touching them; reading one
     * earlier fails as an uninitialised lateinit property.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: MainActivity.PageBridge

    /**
     * Long.MAX_VALUE puts the snooze end beyond any clock reading. commit() writes synchronously,
     * so the value is stored before the test starts the activity.
     */
    @Before
    fun snoozeUpdater() {
        // Keeps the start-up update check off the network.
        RuntimeEnvironment.getApplication().getSharedPreferences("apk_update_prefs", Context.MODE_PRIVATE)
            .edit().putLong("snooze_until_ms", Long.MAX_VALUE).commit()
    }

    /**
     * The intent carries ACTION_MAIN plus, for deep-link tests, the given Uri as data. setup()
     * runs create, start and resume, so the WebView and its bridge exist afterwards.
     */
    private fun start(data: Uri? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN, data)).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webView)
        bridge = shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as MainActivity.PageBridge
    }

    @Test
    fun startsAndLoadsPortalWithScriptBridge() {
        start()
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)

        // The static ForkExoJsBridge evaluates the script in the running activity's WebView,
        // passing the text through unchanged.
        ForkExoJsBridge.eval("vPlayer.stopMedia()")
        assertEquals("vPlayer.stopMedia()", shadowOf(webView).lastEvaluatedJavascript)
        var result: String? = null
        ForkExoJsBridge.evalResult("1+1") { result = it }
        assertEquals("1+1", shadowOf(webView).lastEvaluatedJavascript)
        // The result arrives only when the WebView invokes its callback, which is fired here by
        // hand with "2".
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals("2", result)
    }

    @Test
    fun playCommandStartsNativePlayerWithLaunchExtras() {
        start()
        // The start_time and header fields are checked below as launch extras; the other fields
        // only need to come through identically to the extras from buildIntent.
        val command = """{"url":"http://media-host.example/v.mp4","title":"Film","timestamp":"1700000000",
            "start_time":120,"header":{"Referer":"http://media-host.example/"},"element":{"ident":"f1"}}"""
        bridge.play(command)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ForkNativePlayerActivity::class.java.name, started.component?.className)
        // Builds, from the same JSON, the intent the activity is expected to send, so every extra
        // can be compared key by key.
        val expected = ForkExoLaunch.buildIntent(
            activity, "Film", "http://media-host.example/v.mp4", JSONObject(command),
            false, activity.isPortraitConfiguration,
        ).extras!!
        val actual = started.extras!!
        assertEquals(expected.keySet(), actual.keySet())
        for (key in expected.keySet()) {
            // deepEquals compares array extras, such as the header array, by content. Bundle.get
            // is deprecated, hence the suppression.
            @Suppress("DEPRECATION")
            assertTrue(key, java.util.Objects.deepEquals(expected.get(key), actual.get(key)))
        }
        // start_time 120 becomes a Long saved position in seconds.
        assertEquals(120L, actual.getLong("fork_player_saved_position_sec"))
        // The header map is flattened into one array that alternates name and value.
        assertArrayEquals(
            arrayOf("Referer", "http://media-host.example/"),
            actual.getStringArray("fork_player_headers"),
        )
    }

    @Test
    fun playGoesToExternalPlayerWhenOneIsSet() {
        start()
        // A fake installed package is registered under the name that setExternalPlayer is then
        // given.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.videolan.vlc"
            applicationInfo = ApplicationInfo().apply { packageName = "org.videolan.vlc" }
        })
        assertTrue(bridge.setExternalPlayer("org.videolan.vlc"))
        // A name that is not a package name is refused and the set player stays.
        assertFalse(bridge.setExternalPlayer("vlc player"))

        bridge.play("""{"url":"http://media-host.example/v.mp4","title":"Film"}""")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("org.videolan.vlc", started.`package`)
        assertEquals(Uri.parse("http://media-host.example/v.mp4"), started.data)
        assertEquals("video/*", started.type)
        assertEquals("Film", started.getStringExtra("title"))

        // A blank name clears it: the native player takes the next command.
        assertTrue(bridge.setExternalPlayer(""))
        // With the external player cleared, a command holding only a URL goes to the native
        // player.
        bridge.play("""{"url":"http://media-host.example/v.mp4"}""")
        assertEquals(
            ForkNativePlayerActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className,
        )
    }

    @Test
    fun blankOrUnparsableUrlShowsInvalidUrl() {
        start()
        // A URL made only of spaces and a non-JSON command both produce the invalid_url toast, and
        // neither starts an activity.
        bridge.play("""{"url":"  ","title":"Film"}""")
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        // The reset keeps the second check from passing on the first toast.
        ShadowToast.reset()
        bridge.play("not json")
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deepLinkIsAppliedAfterPageLoads() {
        val playlist = "http://media-host.example/list?id=1"
        // Nothing is evaluated right after start, because the playlist from the deep link waits
        // for the page to finish loading.
        start(TvPreviewDeepLink.buildOpenUri(playlist))
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // Fires the page-finished callback by hand. The pending playlist then appears,
        // JSON-quoted, in the evaluated script.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://portal.example/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(JSONObject.quote(playlist)))

        // Once the page is loaded, a new link is applied at once.
        val next = "http://media-host.example/list?id=2"
        // Once the page has finished loading, newIntent delivers the link straight to the page
        // without a second onPageFinished.
        controller.newIntent(Intent(Intent.ACTION_VIEW, TvPreviewDeepLink.buildOpenUri(next)))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(JSONObject.quote(next)))
    }

    @Test
    fun shortBackGoesBackAndLongHoldFinishes() {
        start()
        // With history present, a quick down and up counts as a short press: goBack runs once and
        // the activity stays open.
        shadowOf(webView).setCanGoBack(true)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Advancing the looper past LONG_PRESS_MS while the key is held fires the long-press
        // timer. The key-up then finishes the activity without a further goBack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ForkBackExitHandler.LONG_PRESS_MS + 100))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // The system's long-press flag arriving after the timer runs the long action no second time.
        var longs = 0
        // A standalone handler whose second callback counts its calls; that callback must run
        // exactly once.
        val back = ForkBackExitHandler().apply { install(activity, {}, { longs++ }) }
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ForkBackExitHandler.LONG_PRESS_MS + 100))
        // A repeated ACTION_DOWN with repeat count 1 and FLAG_LONG_PRESS, like the one the system
        // sends for a held key, arrives after the timer has already fired.
        back.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        assertEquals(1, longs)
    }

    @Test
    fun torrServeCommandsGoToTheService() {
        start()
        // Each command string maps to its own service action, read in order from the queue of
        // started services.
        bridge.torrServe("stop")
        assertEquals(ForkTorrServeService.ACTION_STOP, shadowOf(activity).nextStartedService.action)
        bridge.torrServe("restart")
        assertEquals(ForkTorrServeService.ACTION_RESTART, shadowOf(activity).nextStartedService.action)
    }
}
