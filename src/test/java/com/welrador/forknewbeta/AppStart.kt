package com.welrador.forknewbeta

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView
import stubs.update.UpdateServer
import java.io.File
import java.time.Duration

/**
 * Starts the app in Robolectric the way the launcher does (README: `build/start.sh [deep link]`):
 * ForkApplication, then MainActivity from a MAIN/LAUNCHER intent, or a VIEW intent for a deep link
 * given as `-Dstart.uri=…`. Prints the views on screen and, where native graphics load, saves
 * target/app-start.png. The updater asks the update-server stand-in, which serves this build.
 * Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val uri = System.getProperty("start.uri")?.takeIf { it.isNotBlank() }
        val intent = if (uri == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        }
        val apk = File.createTempFile("fork_update", ".apk")
        val updates = UpdateServer(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, apk)
        RuntimeEnvironment.getApplication().getSharedPreferences("apk_update_prefs", 0)
            .edit().putString("version_url", updates.versionUrl).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        updates.close()
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} started by ${activity.application.javaClass.simpleName}")
        printViews(root, 0)
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        val shadow = shadowOf(webView)
        println("page: ${shadow.lastLoadedUrl}")
        // Robolectric's WebView loads nothing: the start plays the page finishing its load.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        if (uri != null) println("deep link $uri applied: ${shadow.lastEvaluatedJavascript?.trim()?.lines()?.firstOrNull()}…")
        if (System.getProperty("robolectric.graphicsMode") == GraphicsMode.Mode.NATIVE.name) {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/app-start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
    }

    private fun printViews(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = ShadowView.innerText(view).takeIf { it.isNotBlank() && view !is ViewGroup }
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }
}
