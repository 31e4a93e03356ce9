/*
 * Drives ForkNativePlayerActivity in Robolectric through its launch intent, panel buttons, dialogs
 * and remote keys, then checks the ExoPlayer, the preferences and the scripts sent to the page.
 * Before each test, ForkExoJsBridge's two hooks are replaced, so every script lands in scripts and
 * evalWithResult answers from answers. After each test the hooks are cleared. Media comes from
 * temp files or from a local HttpServer that records request paths and X-Fork headers. Time moves
 * only when until, idle or key pump the main looper in 100 ms steps, with short real sleeps so
 * background threads can run.
 */
package com.welrador.forknewbeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Player screen: launch, panel controls, dialogs, settings, subtitles, playlist, IPTV and torrent. */
@RunWith(RobolectricTestRunner::class)
class ForkNativePlayerActivityTest {

    /**
     * The application context, used to build intents and to read and write preferences.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Every script given to either hook, in order. Tests search it for a fragment or read its last
     * entry.
     */
    private val scripts = mutableListOf<String>()
    /** Answers of the page to evalWithResult, keyed by a fragment of the script. */
    private val answers = mutableMapOf<String, String>()
    /**
     * Set by serve, or by a test that builds its own server, so that stop can shut it down.
     */
    private var server: HttpServer? = null
    /**
     * Filled from the server's handler threads, so each read and write is inside
     * synchronized(requests). The header list below is kept in step with it.
     */
    private val requests = mutableListOf<String>()
    /**
     * headers[i] is the X-Fork header of requests[i], or null when that request had none.
     */
    private val headers = mutableListOf<String?>()

    /**
     * Runs before each test and again from startMain. evalWithResult answers with the first entry
     * whose key is a substring of the script. Entries are tried in insertion order, since
     * mutableMapOf keeps it, and the answer is null when none matches.
     */
    @Before
    fun bridge() {
        ForkExoJsBridge.evalJs = { scripts += it }
        ForkExoJsBridge.evalWithResult = { js, cb ->
            scripts += js
            cb(answers.entries.firstOrNull { js.contains(it.key) }?.value)
        }
    }

    /**
     * Clearing the hooks keeps this test's lambdas, which capture its lists, out of later tests.
     * stop(0) shuts the server without waiting for open exchanges.
     */
    @After
    fun stop() {
        ForkExoJsBridge.evalJs = null
        ForkExoJsBridge.evalWithResult = null
        server?.stop(0)
    }

    /**
     * 60 s of 8 kHz mu-law WAV. No renderer here decodes mu-law, so the player runs on its own clock,
     * which moves only with the looper (PCM, [tag] 1, is played at once by the shadow AudioTrack).
     */
    private fun wav(tag: Short = 7): ByteArray {
        // n = 8000 × 60 = 480000 one-byte samples. The buffer starts zero-filled, so every data
        // byte is 0.
        val n = 8000 * 60
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            // 36 + n is the RIFF size: the 44-byte header less the 8 bytes of "RIFF" and its size
            // field, plus the data.
            put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            // Format fields in order: [tag], one channel, 8000 Hz, 8000 bytes per second, block
            // align 1, 8 bits per sample.
            putShort(tag).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            put("data".toByteArray()).putInt(n)
        }.array()
    }

    /** Serves [body] for paths starting with [path] (the WAV for everything else) on 127.0.0.1. */
    private fun serve(vararg routes: Pair<String, String>): String {
        // Built once per server and sent for every request that no route matches.
        val media = wav()
        // Port 0 lets the system choose a free port. The returned URL reads that port back from
        // s.address.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The "/" context receives every path, so the routes decide alone.
        s.createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            synchronized(requests) {
                requests += uri
                headers += ex.requestHeaders.getFirst("X-Fork")
            }
            // Routes match with contains, not a prefix test, so "&stat" matches inside a query
            // string. They are tried in argument order, and the first hit wins.
            val body = routes.firstOrNull { uri.contains(it.first) }?.second?.toByteArray() ?: media
            // The length is sent before the body, so the client reads exactly body.size bytes.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    /**
     * Returns the controller, not the activity, so a test can send newIntent, a configuration
     * change or pause/stop/destroy. setup() takes the activity through create, start, resume and
     * visible.
     */
    private fun controller(url: String, command: String = "{}", title: String = "Film") =
        Robolectric.buildActivity(
            ForkNativePlayerActivity::class.java,
            ForkExoLaunch.buildIntent(ctx, title, url, JSONObject(command), true, false),
        ).setup()

    /**
     * Created on first use by pagePlays, so every play from the page in a test goes through one
     * MainActivity.
     */
    private var main: MainActivity? = null

    /** Sends the page's play [command] through MainActivity (started on first use); returns the intent it starts. */
    private fun pagePlays(command: String): Intent {
        // Calls the object MainActivity registered on its WebView under JS_INTERFACE, as the
        // page's script would. nextStartedActivity removes the intent from the shadow's queue, so
        // each play returns its own intent.
        val m = main ?: startMain()
        val webView = m.findViewById<WebView>(R.id.webView)
        (shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE) as MainActivity.PageBridge).play(command)
        return shadowOf(m).nextStartedActivity
    }

    private fun playFromPage(command: String) =
        Robolectric.buildActivity(ForkNativePlayerActivity::class.java, pagePlays(command)).setup()

    private fun startMain(): MainActivity {
        // The updater's snooze time is set to the largest Long before MainActivity is built.
        ctx.getSharedPreferences("apk_update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("snooze_until_ms", Long.MAX_VALUE).commit()
        val m = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // MainActivity hands the scripts to its WebView, which runs none: the test answers as the page again.
        bridge()
        // Stored so later pagePlays calls reuse this activity.
        main = m
        return m
    }

    private fun launch(url: String, command: String = "{}", title: String = "Film"): Activity =
        controller(url, command, title).get()

    /**
     * name becomes the temp file's suffix, so its extension tells the player how to read it. The
     * file gets the WAV with [tag], or [text] when given, and its file: URI is returned.
     */
    private fun file(name: String, text: String? = null, tag: Short = 7) = File.createTempFile("fork", name).apply {
        if (text == null) writeBytes(wav(tag)) else writeText(text)
    }.toURI().toString()

    /** Idles until [cond] holds, giving background threads (loaders, pollers) real time too. */
    private fun until(cond: () -> Boolean) {
        // At most 200 rounds of 100 ms looper time plus 20 ms of real sleep, about 20 s of looper
        // time. If cond still fails, the final assertTrue fails the test.
        repeat(200) {
            if (cond()) return
            idle(100)
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    private fun idle(ms: Long) {
        // ms is cut down to whole 100 ms steps: idle(150) moves 100 ms, and idle(50) moves
        // nothing. The 5 ms sleeps let loader threads post their results between steps.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /**
     * Casts the PlayerView's current player, so it must be an ExoPlayer.
     */
    private fun Activity.player() = findViewById<PlayerView>(R.id.fork_player_view).player as ExoPlayer
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Needs a focused view that has an id, since findFocus and the resource lookup are used as
     * they come.
     */
    private fun Activity.focused() = resources.getResourceEntryName(window.decorView.findFocus().id)
    /**
     * The dialog shown last, so when one dialog opens another, this is the newer one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the row at index, with a null view and index as both position and id.
     */
    private fun pick(index: Int) = dialog().listView.performItemClick(null, index, index.toLong())
    /**
     * Calls the listener with fromUser true but leaves the bar's own progress unchanged.
     */
    private fun seek(root: View, id: Int, progress: Int) {
        val bar = root.findViewById<SeekBar>(id)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    /** Drags the timeline to [progress] (of 1000) and lets go; [held] runs before the release. */
    private fun Activity.dragTimeline(progress: Int, held: () -> Unit = {}) {
        // Unlike seek, this sets bar.progress too and brackets the change with start and stop
        // tracking, so the activity sees a full drag.
        val bar = findViewById<SeekBar>(R.id.fork_exo_timeline)
        val l = shadowOf(bar).onSeekBarChangeListener
        l.onStartTrackingTouch(bar)
        bar.progress = progress
        l.onProgressChanged(bar, progress, true)
        held()
        l.onStopTrackingTouch(bar)
    }

    /** Presses and releases [code], then lets 100 ms pass. */
    private fun Activity.key(code: Int) {
        // Both events go through the activity's dispatchKeyEvent, as a remote's press would, so
        // focus moves and key handling run.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(100)
    }

    /**
     * first throws NoSuchElementException when no row of the latest dialog holds item.
     */
    private fun settingsRow(item: ForkExoSettingsItem): Int {
        val adapter = dialog().listView.adapter
        return (0 until adapter.count).first { (adapter.getItem(it) as ForkExoSettingsRow).item == item }
    }

    @Test
    fun launchPlaysStreamWithHeadersAndShowsPanel() {
        // No routes are given, so every path, film.wav included, gets the WAV.
        val base = serve()
        // The title carries HTML tags and an &nbsp;, and the panel must show it as plain "Film 2".
        val a = launch("$base/film.wav", """{"header":{"X-Fork":"yes"}}""", "<b>Film</b>&nbsp;<i>2</i>")
        val p = a.player()
        until { p.isPlaying }
        idle(1500)
        // The player's own clock moves with the looper, so 1500 ms of idling after playback starts
        // passes 1 s.
        assertTrue(p.currentPosition > 1000)
        assertEquals("Film 2", a.text(R.id.fork_exo_title))
        // 480000 bytes at 8000 bytes per second is 60 s, shown as 01:00.
        assertEquals("01:00", a.text(R.id.fork_exo_time_end))
        // Every request, not just the first, must carry the X-Fork value from the command's header
        // map.
        assertTrue(headers.isNotEmpty() && headers.all { it == "yes" })
        assertTrue(scripts.any { it.contains("vPlayer.stopped=0") })
        assertTrue(scripts.any { it.contains("iptv_succed=1") })
    }

    @Test
    fun restoreRewindSeekAndCloseReachPlayerAndPage() {
        // start_time 40 is in seconds, so the restore button offers 00:40.
        val a = launch(file(".wav"), """{"start_time":40,"element":{"ident":"id7"}}""")
        idle(1000)
        val p = a.player()
        assertEquals("Resume 00:40", a.text(R.id.fork_exo_btn_restore))
        a.click(R.id.fork_exo_btn_restore)
        idle(200)
        // Allows 500 ms either way for the looper steps.
        assertEquals(40_000.0, p.currentPosition.toDouble(), 500.0)
        // Held rewind (panel hidden): ticks at 0, 300 and 600 ms step back 10 s each, applied on release.
        idle(3000)
        // The panel has hidden after 3 s, so the next DPAD_LEFT is a held rewind rather than a
        // panel move.
        val before = p.currentPosition
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(a.findViewById<View>(R.id.fork_exo_panel_root).isShown)
        idle(700)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
        idle(200)
        // Three 10 s steps give before − 30000 ms.
        assertEquals(before - 30_000.0, p.currentPosition.toDouble(), 500.0)
        // Timeline drag to the middle: the hint shows the target, the seek is applied on release.
        a.dragTimeline(500) { assertEquals("00:30", a.text(R.id.fork_exo_seek_hint_time)) }
        idle(200)
        // 500 of 1000 on the 60 s item is 30 s.
        assertEquals(30_000.0, p.currentPosition.toDouble(), 500.0)
        assertTrue(!a.findViewById<View>(R.id.fork_exo_seek_hint).isShown)
        a.click(R.id.fork_exo_btn_close)
        assertTrue(a.isFinishing)
        val close = scripts.last { it.contains("stopMedia") }
        // The close script must name ident id7 and carry SaveTime('native',30,150), whose 30
        // matches the 30 s position after the drag.
        assertTrue(close, close.contains("ident=\"id7\"") && close.contains("SaveTime('native',30,150)"))
    }

    @Test
    fun volumeAndAspectChangeWhatTheySay() {
        val a = launch(file(".wav"))
        a.click(R.id.fork_exo_btn_volume)
        // The slider's rootView is the dialog content, where the value label also sits.
        val root = dialog().findViewById<View>(R.id.fork_exo_volume_seek)!!.rootView
        // 80 on the volume bar sets STREAM_MUSIC to max × 80 / 100 with integer division; a max of
        // 15, for example, gives 12.
        seek(root, R.id.fork_exo_volume_seek, 80)
        val am = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 80 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("80%", root.findViewById<TextView>(R.id.fork_exo_volume_value).text.toString())
        dialog().dismiss()
        // The first aspect click from a fresh start gives fit, stored in preferences and announced
        // by a toast. The second gives fill.
        a.click(R.id.fork_exo_btn_aspect)
        assertEquals("fit", ForkExoPlayerPrefs.getResize(a))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, a.findViewById<PlayerView>(R.id.fork_player_view).resizeMode)
        assertEquals("Scale: Fit", ShadowToast.getTextOfLatestToast())
        a.click(R.id.fork_exo_btn_aspect)
        assertEquals("Scale: Fill", ShadowToast.getTextOfLatestToast())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, a.findViewById<PlayerView>(R.id.fork_player_view).resizeMode)
    }

    @Test
    fun unreachableUrlShowsNetworkErrorAndOkCloses() {
        val a = launch("http://127.0.0.1:1/none.wav")
        until { ShadowDialog.getLatestDialog() != null }
        assertTrue(dialog().findViewById<TextView>(R.id.fork_exo_error_message)!!.text.startsWith("Network error"))
        assertEquals("Address: http://127.0.0.1:1/none.wav", dialog().findViewById<TextView>(R.id.fork_exo_stream_url)!!.text.toString())
        // OK finishes the activity and sends a stopMedia script to the page.
        dialog().findViewById<View>(R.id.fork_exo_error_ok)!!.performClick()
        assertTrue(a.isFinishing)
        assertTrue(scripts.any { it.contains("stopMedia") })
    }

    @Test
    fun panelButtonsReachTrackAndQualityPickers() {
        // Tag 1 makes PCM files, which the shadow AudioTrack plays, so each item exposes one audio
        // track.
        val (hd, fhd) = file(".wav", tag = 1) to file(".wav", tag = 1)
        // json_url maps quality keys to URLs. Starting on the 1080 URL makes the button read FHD,
        // and row 1 of the quality dialog is the 720 file, shown as HD.
        val c = controller(fhd, """{"element":{"json_url":{"720":"$hd","1080":"$fhd"}}}""")
        val a = c.get()
        val p = a.player()
        until { ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_AUDIO) == 1 }
        assertEquals("FHD", a.text(R.id.fork_exo_btn_quality))
        // One audio track and no text tracks: both buttons stay hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.fork_exo_btn_audio).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.fork_exo_btn_subs).visibility)
        // performClick runs the listener even on a GONE view, so the pickers open anyway.
        a.click(R.id.fork_exo_btn_audio)
        pick(0)
        // Row 0 of the audio picker sets an override keyed by an audio track group.
        assertTrue(p.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_AUDIO })
        a.click(R.id.fork_exo_btn_subs)
        pick(0)
        // Row 0 of the subtitle picker disables the text track type.
        assertTrue(p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        a.click(R.id.fork_exo_btn_quality)
        assertEquals(2, dialog().listView.adapter.count)
        pick(1)
        assertEquals(hd, p.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("HD", a.text(R.id.fork_exo_btn_quality))
        // An entry tapped after the track list changed (next item) keeps to the group it was built from.
        until { ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_AUDIO) == 1 }
        // The audio group of the current item, taken before the dialog opens.
        val shown = p.currentTracks.groups.first { it.type == C.TRACK_TYPE_AUDIO }.mediaTrackGroup
        a.click(R.id.fork_exo_btn_audio)
        // Loads another file while the audio dialog is still open. The pick that follows must
        // still override shown.
        c.newIntent(ForkExoLaunch.buildIntent(ctx, "Next", file(".wav", tag = 1), JSONObject(), true, false))
        pick(0)
        assertEquals(setOf(shown), p.trackSelectionParameters.overrides.keys)
    }

    @Test
    fun settingsRowsChangePlayerAndPreferences() {
        // One cue at 1–2 s, so the overlay has text to show once these subtitles are picked.
        val subs = file(".srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n")
        val (hd, fhd) = file(".wav") to file(".wav")
        val a = launch(fhd, """{"element":{"json_url":{"720":"$hd","1080":"$fhd"},"subtitles":[["Ru","$subs"]]}}""")
        idle(1000)
        val first = a.player()
        // Opens the settings dialog and picks item's row, which leaves that item's own dialog as
        // the latest one. A toggle row such as VOLUME_NORMALIZE changes on the pick itself.
        fun open(item: ForkExoSettingsItem) {
            a.click(R.id.fork_exo_btn_settings)
            pick(settingsRow(item))
        }
        open(ForkExoSettingsItem.DECODER)
        // Row 2 of the decoder dialog is software and rebuilds the player, so a.player() returns a
        // new instance. Row 1 is hardware.
        pick(2)
        assertEquals(ForkExoPlayerPrefs.DECODER_SOFTWARE, ForkExoPlayerPrefs.getDecoder(a))
        assertTrue(a.player() !== first)
        open(ForkExoSettingsItem.DECODER)
        pick(1)
        assertEquals(ForkExoPlayerPrefs.DECODER_HARDWARE, ForkExoPlayerPrefs.getDecoder(a))
        open(ForkExoSettingsItem.SCALE)
        pick(4)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, a.findViewById<PlayerView>(R.id.fork_player_view).resizeMode)
        open(ForkExoSettingsItem.SPEED)
        val speedRoot = dialog().findViewById<View>(R.id.fork_exo_speed_seek)!!.rootView
        // Speed slider progress 15 gives 2×, applied to the player and saved.
        seek(speedRoot, R.id.fork_exo_speed_seek, 15)
        assertEquals(2f, a.player().playbackParameters.speed)
        assertEquals(2f, ForkExoPlayerPrefs.getSpeed(a))
        assertEquals("2×", speedRoot.findViewById<TextView>(R.id.fork_exo_speed_value).text.toString())
        open(ForkExoSettingsItem.PANEL_HIDE)
        val hideRoot = dialog().findViewById<View>(R.id.fork_exo_panel_hide_seek)!!.rootView
        // Panel-hide slider progress 4 gives 5 s.
        seek(hideRoot, R.id.fork_exo_panel_hide_seek, 4)
        assertEquals(5, ForkExoPlayerPrefs.getPanelHideSec(a))
        assertEquals("5 s", hideRoot.findViewById<TextView>(R.id.fork_exo_panel_hide_value).text.toString())
        open(ForkExoSettingsItem.VOLUME_NORMALIZE)
        assertTrue(ForkExoPlayerPrefs.isVolumeNormalizeEnabled(a))
        open(ForkExoSettingsItem.PLAYBACK_MODE)
        pick(2)
        // Row 2 of the playback mode dialog only sends a script to the page.
        assertTrue(scripts.last().contains("maJor.params.set('next',3)"))
        open(ForkExoSettingsItem.SUBS_EXTERNAL)
        // Row 1 picks the Ru file. The overlay turns visible once its cues have loaded.
        pick(1)
        until { a.findViewById<View>(R.id.fork_exo_subtitle_overlay).visibility == View.VISIBLE }
        open(ForkExoSettingsItem.STREAM_QUALITY)
        // Row 1 of the stream quality dialog switches to the 720 file.
        pick(1)
        assertEquals(hd, a.player().currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun srtAndVttCuesShowAtTheirTimes() {
        // SRT cue 1 spans 1–3 s, and its <b> tag is dropped from the overlay. Cue 2 spans 5–7.5 s.
        val srt = file(".srt", "1\n00:00:01,000 --> 00:00:03,000\nHello\n<b>world</b>\n\n2\n00:00:05,000 --> 00:00:07,500\nSecond\n")
        // The VTT cues span 1–2 s and 4–6 s, and the &nbsp; shows as a space.
        val vtt = file(".vtt", "WEBVTT\n\n00:01.000 --> 00:02.000\nVtt one\n\n00:04.000 --> 00:06.000\nVtt&nbsp;two\n")
        val a = launch(file(".wav"), """{"element":{"subtitles":[["S","$srt"],["V","$vtt"]]}}""")
        idle(500)
        val p = a.player()
        // Paused so the position stays where seekTo puts it while until waits.
        p.pause()
        fun shows(ms: Long, expected: String) {
            p.seekTo(ms)
            until { a.text(R.id.fork_exo_subtitle_overlay) == expected }
        }
        // The first click turns on track S. The second click below moves on to V.
        a.click(R.id.fork_exo_btn_ext_subs)
        shows(2000, "Hello\nworld")
        // 4 s falls between the SRT cues, so the overlay is empty.
        shows(4000, "")
        shows(6000, "Second")
        a.click(R.id.fork_exo_btn_ext_subs)
        shows(1500, "Vtt one")
        shows(5000, "Vtt two")
    }

    @Test
    fun playlistAndEpisodeNavigationAskThePage() {
        // The script containing has_prev gets the prev/next flags. The one containing items.push
        // gets the playlist, in which B is current.
        answers["has_prev"] = """{"has_prev":1,"has_next":0}"""
        answers["items.push"] =
            """{"items":[{"title":"A","index":0,"progress":50,"current":0},""" +
            """{"title":"B","index":2,"progress":0,"current":1},{"title":"C","index":5,"progress":0,"current":0}]}"""
        val a = launch(file(".wav"))
        assertTrue(a.findViewById<View>(R.id.fork_exo_btn_playlist).visibility == View.VISIBLE)
        assertTrue(a.findViewById<View>(R.id.fork_exo_btn_prev).isEnabled)
        // has_next is 0, so Next is disabled.
        assertTrue(!a.findViewById<View>(R.id.fork_exo_btn_next).isEnabled)
        a.click(R.id.fork_exo_btn_prev)
        assertTrue(scripts.last().contains("playPrevNext(-1)"))
        a.click(R.id.fork_exo_btn_playlist)
        val adapter = dialog().listView.adapter
        assertEquals(listOf("A", "B", "C"), (0 until adapter.count).map { (adapter.getItem(it) as ForkExoPlaylistPicker.Item).title })
        pick(2)
        // Row 2 is C, and the script carries 3, which equals C's index 5 minus current B's index
        // 2.
        assertTrue(scripts.last().contains("vPlayer.playPrevNext(3)"))
    }

    @Test
    fun iptvShowsEpgLinesAndDragBackPlaysArchive() {
        // Epoch seconds, the unit of epg_start_sec and of the utc parameter.
        val now = System.currentTimeMillis() / 1000
        // epg_start_sec is 600 s ago, matching curTime 600 of totalTime 1800.
        answers["is_iptv"] = """{"is_iptv":1,"channel_title":"Ch One","epgnow":{"title":"News","curTime":600,""" +
            """"totalTime":1800,"cur":33},"epg_start_sec":${now - 600},"epg_current_title":"News",""" +
            """"epg_current_detail":"Daily","epg_next_time":"12:30","epg_next_title":"Sport"}"""
        val live = file(".wav")
        val a = launch(live, """{"element":{"catchup":"shift","catchup_days":1}}""")
        idle(1000)
        assertEquals("Ch One", a.text(R.id.fork_exo_iptv_line1_channel))
        assertTrue(a.text(R.id.fork_exo_iptv_line2_current).endsWith("News Daily"))
        assertEquals("12:30  Sport", a.text(R.id.fork_exo_iptv_line3_next))
        // A rewind key while live steps 10 s back from now, not from the programme's progress.
        a.key(KeyEvent.KEYCODE_MEDIA_REWIND)
        val stepped = a.player().currentMediaItem!!.localConfiguration!!.uri
        // A 10 s step back from now, allowing 5 s of slack for test time.
        assertEquals(now - 10.0, stepped.getQueryParameter("utc")!!.toDouble(), 5.0)
        // 250 of 1000 over a one-day window (catchup_days 1) is 21600 s after now − 86400, so utc
        // is now − 64800.
        a.dragTimeline(250)
        val uri = a.player().currentMediaItem!!.localConfiguration!!.uri
        assertEquals(now - 64_800.0, uri.getQueryParameter("utc")!!.toDouble(), 5.0)
        // The archive URL is the live URL with utc added as a query.
        assertTrue(uri.toString().startsWith("$live?utc="))
        assertTrue(a.text(R.id.fork_exo_iptv_line1_channel).startsWith("Ch One  Archive "))
    }

    @Test
    fun torrentStreamShowsServerStatsAndStopsPollingOnFinish() {
        // The &stat route returns peer and speed JSON, and /cache returns a map of ten completed
        // pieces. The stream URL itself gets the WAV.
        val base = serve(
            "&stat" to """{"active_peers":3,"total_peers":10,"connected_seeders":2,"download_speed":262144}""",
            "/cache" to """{"Readers":[{"Reader":0,"End":10}],"Pieces":[""" +
                List(10) { """{"Completed":true}""" }.joinToString(",") + "]}",
        )
        val c = controller("$base/stream/film.wav?link=abc&index=1&play")
        val a = c.get()
        until { a.text(R.id.fork_exo_stat) == "3 / 10 • 2 seeds" }
        // 262144 bytes/s × 8 = 2097152 bits/s, which is 2.0 when divided by 1024², as shown.
        assertEquals("2.0 Mbps", a.text(R.id.fork_exo_speed_info))
        // The ten pieces appear as five child views.
        assertEquals(5, a.findViewById<ViewGroup>(R.id.fork_exo_pieces).childCount)
        assertTrue(synchronized(requests) { requests.any { it.startsWith("/cache") } })
        c.pause().stop().destroy()
        // Counts stat polls after destroy, then waits 6 s of looper time plus real time. An
        // unchanged count shows polling has stopped.
        val polls = synchronized(requests) { requests.count { it.contains("&stat") } }
        idle(6000)
        Thread.sleep(300)
        assertEquals(polls, synchronized(requests) { requests.count { it.contains("&stat") } })
    }

    @Test
    fun remoteKeysTogglePlaybackShowPanelAndMoveFocus() {
        answers["has_prev"] = """{"has_prev":1,"has_next":1}"""
        val a = launch(file(".wav"))
        // Three seconds with no input lets the panel hide on its timer.
        idle(3000)
        assertTrue(!a.findViewById<View>(R.id.fork_exo_panel_root).isShown)
        a.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(!a.player().playWhenReady)
        assertTrue(a.findViewById<View>(R.id.fork_exo_paused_overlay).isShown)
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(a.findViewById<View>(R.id.fork_exo_panel_root).isShown)
        a.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // DOWN from the shown panel moves focus into the button row at play.
        assertEquals("fork_exo_btn_play", a.focused())
        a.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT reaches prev, which the has_prev and has_next answers enable.
        assertEquals("fork_exo_btn_prev", a.focused())
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(scripts.last().contains("playPrevNext(-1)"))
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        // UP from the button row goes to the timeline.
        assertEquals("fork_exo_timeline", a.focused())
    }

    @Test
    fun mediaKeysPlayOrPauseOnlyAndPanelHidesAgainAfterSeeks() {
        // A 2 s hide time, so each idle(3000) is long enough to see the panel hidden.
        ForkExoPlayerPrefs.setPanelHideSec(ctx, 2)
        val a = playFromPage("""{"url":"${file(".wav")}","title":"Film"}""").get()
        val p = a.player()
        until { p.isPlaying }
        // PLAY while playing keeps playing, and a second PAUSE stays paused, so these keys set the
        // state rather than toggle it.
        a.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(p.playWhenReady)
        a.key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        a.key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(p.playWhenReady)
        a.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(p.playWhenReady)
        val panel = a.findViewById<View>(R.id.fork_exo_panel_root)
        idle(3000)
        assertFalse(panel.isShown)
        // A DPAD tap with the panel hidden rewinds and shows it; "hide panel after" holds after the seek.
        a.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(panel.isShown)
        idle(3000)
        assertFalse(panel.isShown)
        // Dragging shows the panel, and it hides again after the seek, like the DPAD tap above.
        a.dragTimeline(500)
        assertTrue(panel.isShown)
        idle(3000)
        assertFalse(panel.isShown)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun rotationReachesThePanelSpacing() {
        // Starts in portrait 360 dp wide, where the time label is 14 sp.
        val c = playFromPage("""{"url":"${file(".wav")}","title":"Film"}""")
        val time = c.get().findViewById<TextView>(R.id.fork_exo_time_now)
        // Converts the label's pixel size back to sp through scaledDensity.
        fun sp() = time.textSize / time.resources.displayMetrics.scaledDensity
        assertEquals(14f, sp(), 0.1f)
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
        // The same TextView is read after the change, so the 17 sp must be applied without
        // recreating the activity.
        c.configurationChange()
        assertEquals(17f, sp(), 0.1f)
    }

    @Test
    fun volumeNormalizeAttachesWhenThePlayerGetsItsAudioSession() {
        ForkExoPlayerPrefs.setVolumeNormalizeEnabled(ctx, true)
        val p = playFromPage("""{"url":"${file(".wav")}","title":"Film"}""").get().player()
        until { p.isPlaying }
        // The normalizer's own record: Robolectric's AudioEffect shadow doesn't track effects on SDK 35.
        assertTrue(ShadowLog.getLogsForTag("ForkExoVolumeNorm").any {
            // The logged session must equal the player's audioSessionId, followed by a space.
            it.msg.startsWith("LoudnessEnhancer enabled session=${p.audioSessionId} ")
        })
    }

    @Test
    fun nextItemAfterIptvChannelShowsItsOwnTitle() {
        answers["is_iptv"] = """{"is_iptv":1,"channel_title":"Ch Alpha","epg_current_title":"News"}"""
        val c = playFromPage("""{"url":"${file(".wav")}","title":"Ch Alpha"}""")
        val a = c.get()
        until { a.text(R.id.fork_exo_iptv_line1_channel) == "Ch Alpha" }
        // With no is_iptv answer, the next item's IPTV query gets null.
        answers.remove("is_iptv")
        c.newIntent(pagePlays("""{"url":"${file(".wav")}","title":"Gamma Film"}"""))
        idle(1000)
        assertEquals("Gamma Film", a.text(R.id.fork_exo_title))
        // The new title is shown, not the previous channel's lines.
        assertTrue(a.findViewById<View>(R.id.fork_exo_title).isShown)
    }

    @Test
    fun externalSubtitlesButtonIsInTheRowAndOffDropsALoadStillRunning() {
        // Holds the subtitle response until the button has been switched off again.
        val gate = CountDownLatch(1)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/s.srt") { ex ->
            gate.await()
            val body = "1\n00:00:01,000 --> 00:00:03,000\nHi\n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        val srt = "http://127.0.0.1:${s.address.port}/s.srt"
        answers["has_prev"] = """{"has_prev":1,"has_next":1}"""
        val a = launch(file(".wav"), """{"element":{"subtitles":[["Ru","$srt"]]}}""")
        idle(3000)
        // Pause, show the panel, and enter the button row. Twelve RIGHT presses end on fullscreen,
        // and four LEFT presses land on ext_subs.
        a.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        a.key(KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(12) { a.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals("fork_exo_btn_fullscreen", a.focused())
        repeat(4) { a.key(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals("fork_exo_btn_ext_subs", a.focused())
        a.player().seekTo(2000)
        // On, then off, while the load is still blocked. After gate opens, the late result must be
        // dropped at 2 s, where its cue would otherwise show.
        a.click(R.id.fork_exo_btn_ext_subs)
        idle(200)
        a.click(R.id.fork_exo_btn_ext_subs)
        gate.countDown()
        repeat(10) { idle(100); Thread.sleep(50) }
        val overlay = a.findViewById<TextView>(R.id.fork_exo_subtitle_overlay)
        assertFalse(overlay.isShown)
        assertEquals("", overlay.text.toString())
    }

    @Test
    fun subtitleLabelNamesTheTrackChosenFromAnyGroup() {
        // HLS gives each subtitle rendition its own track group.
        val dir = Files.createTempDirectory("hls").toFile()
        fun playlist(segment: String) =
            "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10.0,\n$segment\n#EXT-X-ENDLIST\n"
        // A master playlist with two subtitle renditions, English/en and Deutsch/de, and one audio
        // variant.
        File(dir, "master.m3u8").writeText(
            "#EXTM3U\n" + listOf("English" to "en", "Deutsch" to "de").joinToString("") { (name, lang) ->
                "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"$name\",LANGUAGE=\"$lang\",URI=\"$lang.m3u8\"\n"
            } + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",SUBTITLES=\"s\"\na.m3u8\n",
        )
        File(dir, "a.m3u8").writeText(playlist("a.aac"))
        for (lang in listOf("en", "de")) {
            File(dir, "$lang.m3u8").writeText(playlist("$lang.vtt"))
            File(dir, "$lang.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:09.000\n$lang\n")
        }
        // ADTS frames of AAC LC, 44.1 kHz mono, with empty payloads.
        val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x40, 0x02, 0x3F, 0xFC.toByte()) + ByteArray(10)
        // 200 copies of the frame, enough for the 10 s segment to be parsed.
        File(dir, "a.aac").writeBytes(ByteArray(200 * frame.size) { frame[it % frame.size] })
        val a = launch(File(dir, "master.m3u8").toURI().toString())
        val p = a.player()
        // Both renditions must appear as text tracks before the picker opens.
        until { ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_TEXT) == 2 }
        a.click(R.id.fork_exo_btn_subs)
        // Row 2 must select a track from a group other than the first, and the settings row below
        // then names it Deutsch.
        pick(2)
        until { p.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        a.click(R.id.fork_exo_btn_settings)
        val row = dialog().listView.adapter.getItem(settingsRow(ForkExoSettingsItem.SUBS_EMBEDDED)) as ForkExoSettingsRow
        assertEquals("Deutsch", row.value)
    }
}
