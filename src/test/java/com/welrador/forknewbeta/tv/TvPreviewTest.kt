/*
 * Checks the TV preview feature under a television configuration: scheduling of
 * TvPreviewSyncWorker, publishing of feed channels and programs into a fake TV provider, the Tizen
 * fallback, retry and then failure on an empty feed, global search suggestions, and the one-time
 * channel discovery offer in MainActivity. Before any sync, startFeeds cancels queued work, clears
 * FileProvider's cached roots, registers FakeTvProvider and serves the two feed files through
 * TvFeedServer. sync runs the worker directly with hand-built WorkerParameters for a chosen
 * attempt number. rows and published read the provider back into maps keyed by column name and
 * provider id. RecordingWorkManager stands in for WorkManager, so scheduling can be checked
 * without its database.
 */
package com.welrador.forknewbeta.tv

import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.SystemClock
import androidx.work.WorkRequest
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.welrador.forknewbeta.ForkApplication
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.DelegatingWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.welrador.forknewbeta.MainActivity
import com.welrador.forknewbeta.R
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.tv.FakeTvProvider
import stubs.tv.ProvidersFirstTestRunner
import stubs.tv.TelevisionUiModeManager
import stubs.tv.TvFeedServer
import stubs.tv.TvSearchServer

@RunWith(ProvidersFirstTestRunner::class)
@Config(qualifiers = "television", shadows = [TelevisionUiModeManager::class])
class TvPreviewTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set only by startFeeds, so tearDown closes it only in tests that started feeds.
     */
    private var feeds: TvFeedServer? = null

    /** MainActivity's updater asks a closed port on this machine, never its fixed address. */
    @Before
    fun pointUpdaterHere() {
        // Mode 0 is MODE_PRIVATE.
        app.getSharedPreferences("apk_update_prefs", 0)
            .edit().putString("version_url", "http://127.0.0.1:9/appinfo/version_apk.php").commit()
    }

    @After
    fun tearDown() {
        feeds?.close()
    }

    /** The TV provider and the feed host, after stopping the syncs app start queued (they would race the test's). */
    private fun startFeeds() {
        // runCatching lets the test go on if cancelling fails, and the 10 s wait lets cancellation
        // finish before the provider is set up.
        runCatching { WorkManager.getInstance(app).cancelAllWork().result.get(10, TimeUnit.SECONDS) }
        // FileProvider keeps the first test's cache dir as its root for the rest of the JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Robolectric.setupContentProvider(FakeTvProvider::class.java, TvContract.AUTHORITY)
        // Serves the two JSON feed files. Tests later set androidFeed or tizenFeed to null to take
        // that feed away from the worker.
        feeds = TvFeedServer(File("stubs/host/tv/android-feed.json"), File("stubs/host/tv/tizen-feed.json"))
    }

    /** Runs TvPreviewSyncWorker as WorkManager would on the given attempt. */
    private fun sync(attempt: Int = 0): ListenableWorker.Result {
        // attempt is the run attempt count. Executors run tasks inline, and any progress or
        // foreground update throws.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
            { it.run() }, Dispatchers.Default, WorkManagerTaskExecutor { it.run() }, DelegatingWorkerFactory(),
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        // doWork is a suspending call, run here to completion on the test thread.
        return runBlocking { TvPreviewSyncWorker(app, params).doWork() }
    }

    /**
     * Every column is read as a string, so numeric columns are compared as text, as assertProgram
     * does with type.toString().
     */
    private fun rows(uri: Uri): List<Map<String, String?>> =
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }
                .toList()
        }

    /** provider id → program row, for each fork channel by provider id. */
    private fun published(): Map<String, Map<String, Map<String, String?>>> =
        rows(TvContract.Channels.CONTENT_URI).associate { channel ->
            channel[TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID]!! to
                rows(TvContract.buildPreviewProgramsUriForChannel(channel["_id"]!!.toLong()))
                    .associateBy { it[PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID]!! }
        }

    private fun assertProgram(row: Map<String, String?>?, type: Int, ratio: Int?, playlist: String, poster: String?) {
        assertEquals(type.toString(), row!![PreviewPrograms.COLUMN_TYPE])
        assertEquals(ratio?.toString(), row[PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO])
        val link = Uri.parse(row[PreviewPrograms.COLUMN_INTENT_URI])
        assertEquals("forknewbeta://open", "${link.scheme}://${link.host}")
        assertEquals(playlist, TvPreviewDeepLink.extractPlaylistUrl(link))
        if (poster == null) assertEquals(null, row[PreviewPrograms.COLUMN_POSTER_ART_URI])
        else assertTrue(row[PreviewPrograms.COLUMN_POSTER_ART_URI]!!, row[PreviewPrograms.COLUMN_POSTER_ART_URI]!!.startsWith(poster))
    }

    /**
     * Dialogs are matched by their message text, so only the discovery offer is counted.
     */
    private fun discoveryDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter {
        it.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(R.string.tv_discovery_message)
    }

    /**
     * Records the unique work enqueued, in place of WorkManager's SQLite queue (Robolectric's native
     * SQLite exists for x86_64 only). Its own tasks are dropped, so it never opens its database.
     */
    private class RecordingWorkManager(context: Context, tasks: WorkManagerTaskExecutor = WorkManagerTaskExecutor { }) :
        WorkManagerImpl(
            context, Configuration.Builder().build(), tasks,
            WorkDatabase.create(context, tasks.serialTaskExecutor, SystemClock(), true),
            emptyList(), Processor(context, Configuration.Builder().build(), tasks, WorkDatabase.create(context, tasks.serialTaskExecutor, SystemClock(), true)),
            Trackers(context, tasks),
        ) {
        // Maps each work name to its policy and request; a later enqueue under the same name
        // overwrites the earlier entry.
        val unique = mutableMapOf<String, Pair<Any, WorkRequest>>()
        // Every enqueue returns this already-successful operation, so callers waiting on it carry
        // on at once.
        private val done = object : Operation {
            override fun getState() = MutableLiveData<Operation.State>(Operation.SUCCESS)
            override fun getResult() = Futures.immediateFuture(Operation.SUCCESS)
        }
        override fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, work: List<OneTimeWorkRequest>): Operation {
            // single() fails if more than one request is chained under one name.
            unique[name] = policy to work.single()
            return done
        }
        override fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, work: PeriodicWorkRequest): Operation {
            unique[name] = policy to work
            return done
        }
    }

    @Test
    fun appStartAndBootScheduleTheSyncOnceAndEvery12Hours() {
        // Both entry points, app start and boot, must schedule the same two unique works.
        for (start in listOf<() -> Unit>(
            { (app as ForkApplication).onCreate() },
            { TvPreviewBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED)) },
        )) {
            val workManager = RecordingWorkManager(app)
            // With the delegate set, WorkManager calls reach the recorder. Resetting it in finally
            // gives later tests the normal instance back.
            WorkManagerImpl.setDelegate(workManager)
            try {
                start()
            } finally {
                WorkManagerImpl.setDelegate(null)
            }
            val (oncePolicy, once) = workManager.unique.getValue("fork_tv_preview_sync")
            assertEquals(ExistingWorkPolicy.KEEP, oncePolicy)
            assertEquals(TvPreviewSyncWorker::class.java.name, once.workSpec.workerClassName)
            val (periodicPolicy, periodic) = workManager.unique.getValue("fork_tv_preview_periodic")
            assertEquals(ExistingPeriodicWorkPolicy.KEEP, periodicPolicy)
            // 12 hours is 43,200,000 ms.
            assertEquals(TimeUnit.HOURS.toMillis(12), periodic.workSpec.intervalDuration)
            assertEquals(TvPreviewSyncWorker::class.java.name, periodic.workSpec.workerClassName)
        }
    }

    @Test
    fun syncFromAndroidFeedPublishesChannelsAndProgramsAndResyncsWithoutDuplicates() {
        startFeeds()
        // Two syncs in a row: the second must leave the rows checked below, with no duplicate
        // channels or programs.
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(ListenableWorker.Result.success(), sync())

        val channels = rows(TvContract.Channels.CONTENT_URI)
        assertEquals(listOf("Популярное", "Сейчас смотрят"), channels.map { it[TvContract.Channels.COLUMN_DISPLAY_NAME] })
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channels[0][TvContract.Channels.COLUMN_TYPE])
        val published = published()
        assertEquals(setOf("fork_popular", "fork_watching"), published.keys)
        // The copy sharing a playlist URL and the untitled entry are dropped.
        assertEquals(setOf("movie-603", "tv-1399"), published.getValue("fork_popular").keys)
        assertEquals(setOf("clip-77", "ep-88"), published.getValue("fork_watching").keys)
        // Posters that are stored locally are published as this FileProvider's content URIs. A
        // poster given as a remote URL keeps that URL, and a missing poster stays null.
        val fileProvider = "content://com.welrador.forknewbeta.fileprovider/"
        val vilka = "http://media-host.example/VilkaDB/?id="
        assertProgram(
            published["fork_popular"]!!["movie-603"], PreviewPrograms.TYPE_MOVIE,
            PreviewPrograms.ASPECT_RATIO_2_3, "${vilka}tmdb&tid=603&media_type=movie", fileProvider,
        )
        assertProgram(
            published["fork_popular"]!!["tv-1399"], PreviewPrograms.TYPE_TV_SERIES,
            PreviewPrograms.ASPECT_RATIO_16_9, "${vilka}tmdb&tid=1399&media_type=tv", fileProvider,
        )
        assertProgram(
            published["fork_watching"]!!["clip-77"], PreviewPrograms.TYPE_CLIP,
            PreviewPrograms.ASPECT_RATIO_4_3, "${vilka}trailer&n=77", "https://image.tmdb.org/t/p/w780/trailer.jpg",
        )
        assertProgram(
            published["fork_watching"]!!["ep-88"], PreviewPrograms.TYPE_TV_EPISODE,
            null, "${vilka}tmdb&tid=88&media_type=tv", null,
        )
        // The poster behind the content URI is the one the feed host served.
        val poster = Uri.parse(published["fork_popular"]!!["movie-603"]!![PreviewPrograms.COLUMN_POSTER_ART_URI])
        // lastPathSegment names the cached file under tv_preview/posters. A size of at least 100
        // bytes shows that the served content was written, not an empty file.
        assertTrue(File(app.cacheDir, "tv_preview/posters/${poster.lastPathSegment}").length() >= 100)
    }

    @Test
    fun tizenFallbackReplacesTheProgramsWithoutStaleOnes() {
        startFeeds()
        sync()
        // Channel _id values are kept to show that the fallback reuses the existing channels.
        val channelIds = rows(TvContract.Channels.CONTENT_URI).map { it["_id"] }
        // With the Android feed removed, the worker turns to the Tizen feed.
        feeds!!.androidFeed = null

        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(channelIds, rows(TvContract.Channels.CONTENT_URI).map { it["_id"] })
        val published = published()
        // Only the fallback's programs remain, and those from the first sync are gone.
        assertEquals(setOf("movie-438631"), published.getValue("fork_watching").keys)
        assertEquals(setOf("tv-1402", "imdb-tt0133093"), published.getValue("fork_popular").keys)
        val vilka = "http://media-host.example/VilkaDB/?id="
        assertProgram(
            published["fork_watching"]!!["movie-438631"], PreviewPrograms.TYPE_MOVIE,
            PreviewPrograms.ASPECT_RATIO_16_9, "${vilka}tmdb&tid=438631&media_type=movie",
            "content://com.welrador.forknewbeta.fileprovider/",
        )
        assertProgram(
            published["fork_popular"]!!["tv-1402"], PreviewPrograms.TYPE_TV_SERIES,
            PreviewPrograms.ASPECT_RATIO_2_3, "${vilka}tmdb&tid=1402&media_type=tv",
            "content://com.welrador.forknewbeta.fileprovider/",
        )
    }

    @Test
    fun feedWithoutChannelsPublishesNothingAndIsRetriedThenFails() {
        startFeeds()
        sync()
        val before = published()
        // A feed in the right format but with no channels, and no Tizen feed to fall back on.
        feeds!!.androidFeed = File.createTempFile("empty", ".json").apply {
            writeText("""{"format":"android_tv_preview","channels":[]}""")
            deleteOnExit()
        }
        feeds!!.tizenFeed = null

        // Attempt 0 asks for a retry, while attempt 3 gives failure.
        assertEquals(ListenableWorker.Result.retry(), sync(attempt = 0))
        assertEquals(ListenableWorker.Result.failure(), sync(attempt = 3))
        // syncFeed with an empty feed returns false, and none of these runs changes what was
        // already published.
        assertEquals(false, TvPreviewChannelManager(app).syncFeed(TvPreviewFeed(emptyList())))
        assertEquals(before, published())
    }

    @Test
    fun globalSearchReturnsDeepLinkRowsForAMatchAndNoneForABlankQuery() {
        // use closes the search server after the queries.
        TvSearchServer(File("stubs/host/tv/search-items.json")).use {
            // As the system asks with @xml/searchable: suggest path "search", selection " ?".
            val uri = Uri.parse("content://com.welrador.forknewbeta.search/search/search_suggest_query?limit=50")
            // The term comes from selectionArgs, surrounding spaces included. It still finds both
            // titles, while a term made only of spaces returns no rows.
            val found = app.contentResolver.query(uri, null, " ?", arrayOf(" Матрица "), null)!!.use { c ->
                generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList()
            }
            // Columns are read by position: 1 is the title, 2 the subtitle, 4 the intent data, and
            // 5 the intent action.
            assertEquals(listOf("Матрица", "Матрица: Перезагрузка"), found.map { it[1] })
            assertEquals(listOf("Фильм • 1999", "Фильм • 2003"), found.map { it[2] })
            assertEquals(Intent.ACTION_VIEW, found[0][5])
            assertEquals(
                "http://media-host.example/VilkaDB/?id=tmdb&tid=604&media_type=movie",
                TvPreviewDeepLink.extractPlaylistUrl(Uri.parse(found[1][4])),
            )
            assertEquals(0, app.contentResolver.query(uri, null, " ?", arrayOf("  "), null)!!.use { it.count })
        }
    }

    @Test
    fun discoveryOfferShowsOnceOnTvAndWalksTheChannels() {
        startFeeds()
        sync()
        // Starting the activity on a TV with channels already published shows the discovery
        // dialog.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = discoveryDialogs().single() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Seven seconds let the steps that follow the positive button run: one browsable request
        // per channel, then the search settings screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))

        val manager = TvPreviewChannelManager(app)
        // nextStartedActivity pops the newest intent first, so the list is reversed into start
        // order.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
        val requests = started.filter { it.action == TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE }
        assertEquals(
            listOf("fork_popular", "fork_watching").map(manager::getChannelId),
            requests.map { it.getLongExtra(TvContract.EXTRA_CHANNEL_ID, -1L) },
        )
        assertEquals("android.search.action.SEARCH_SETTINGS", started.last().action)

        // A second start adds no dialog, so the single one counted is the first.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, discoveryDialogs().size)
    }

    @Test
    @Config(qualifiers = "port")
    fun discoveryOfferNeverShowsOnAPhone() {
        startFeeds()
        // The channels exist, as on a TV, yet a phone is never offered them.
        TvPreviewChannelManager(app).syncFeed(TvPreviewRepository().fetchFeed()!!)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Dialog>(), discoveryDialogs())
    }
}
