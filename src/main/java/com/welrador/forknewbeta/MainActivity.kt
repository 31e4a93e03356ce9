/*
 * Shows the portal page in a WebView and gives its scripts native calls through PageBridge,
 * exposed as ForkNative: play goes to a saved external player or the in-app player, and TorrServe
 * commands go to the service and manager. Going the other way, ForkExoJsBridge gets lambdas that
 * run script in the page on the main thread; onCreate sets them and onDestroy clears them. A
 * playlist link from an intent waits in pendingPlaylistUrl until a page load finishes. USB
 * mass-storage devices are opened once permission is granted, and usbReceiver closes them on
 * detach.
 */
package com.welrador.forknewbeta

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.IntentCompat
import com.torlatra.fxml.FxmlHost
import com.welrador.forknewbeta.player.clearExternalVideoPlayerPackage
import com.welrador.forknewbeta.player.externalVideoPlayerPackage
import com.welrador.forknewbeta.player.isPortraitConfiguration
import com.welrador.forknewbeta.player.isTvBox
import com.welrador.forknewbeta.player.launchExternalVideoPlayer
import com.welrador.forknewbeta.player.looksLikePackageName
import com.welrador.forknewbeta.player.needsWebViewImeFocus
import com.welrador.forknewbeta.torrserve.ForkTorrServeManager
import com.welrador.forknewbeta.torrserve.ForkTorrServeService
import com.welrador.forknewbeta.torrserve.setForkTorrServeHost
import com.welrador.forknewbeta.tv.TvPreviewBootstrap
import com.welrador.forknewbeta.tv.TvPreviewDeepLink
import com.welrador.forknewbeta.update.ApkUpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.telbera.libaums.core.UsbMassStorageDevice
import org.json.JSONException
import org.json.JSONObject

/** Внутреннее имя действия запроса разрешений на работу с USB-устройствами. */
private const val ACTION_USB_PERMISSION = "com.welrador.forknewbeta.USB_PERMISSION"

/** Адрес портала, который открывает браузер. */
private const val PORTAL_URL = "https://portal.example/"

/**
 * Browser screen: hosts the portal page and hands its commands to the native parts.
 */
class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the bridge, the script lambdas or the back handler can use it.
     */
    private lateinit var webView: ForkBrowserWebView
    /**
     * Installed in onCreate; dispatchKeyEvent offers every key to it before the default handling.
     */
    private val backHandler = ForkBackExitHandler()

    /** Not cancelled with the activity, so an install or delete runs to its end. */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set by onPageFinished and never reset in this class, so once a page has loaded, onNewIntent
     * applies links at once.
     */
    private var pageLoaded = false
    // Deep link playlist waiting for the page to finish loading.
    private var pendingPlaylistUrl: String? = null

    /**
     * Lazy, so the system service is looked up on the first USB check.
     */
    private val usbManager by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }
    /**
     * Holds only devices whose init succeeded; entries leave on detach or when the activity is
     * destroyed.
     */
    private val openUsbDevices = mutableListOf<UsbMassStorageDevice>()

    /**
     * All three actions carry the device in EXTRA_DEVICE, so an intent without it is dropped
     * before the action is checked.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                ?: return
            when (intent.action) {
                // Checks only the newly attached device: it is opened if already granted,
                // otherwise permission is requested.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> checkUsbDevices(device)
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A denied answer does nothing; a granted one opens every mass-storage
                        // interface of that device.
                        massStorageDevices(device).forEach(::openUsbDevice)
                    }
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    openUsbDevices.filter { it.usbDevice == device }.forEach {
                        it.close()
                        openUsbDevices.remove(it)
                    }
            }
        }
    }

    /**
     * Order matters: the bridge is added and the client set before loadUrl, so the first page
     * already sees ForkNative and its load end is reported.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                pageLoaded = true
                // The link is cleared before it is applied, so a later page load does not apply it
                // again.
                pendingPlaylistUrl?.let {
                    pendingPlaylistUrl = null
                    TvPreviewDeepLink.applyPreviewNav(view, it)
                }
            }
        }
        // A JavaScript interface becomes visible from the next page load, which is why it is added
        // before loadUrl.
        webView.addJavascriptInterface(PageBridge(), JS_INTERFACE)
        // On touch devices the page's fields need WebView focus to get the keyboard.
        if (needsWebViewImeFocus) webView.requestFocus()

        // evaluateJavascript must run on the WebView's thread, and callers of these lambdas may be
        // on other threads, so each call is posted with runOnUiThread.
        ForkExoJsBridge.evalJs = { js -> runOnUiThread { webView.evaluateJavascript(js, null) } }
        ForkExoJsBridge.evalWithResult = { js, callback ->
            runOnUiThread { webView.evaluateJavascript(js) { callback(it) } }
        }

        // A short press with no history does nothing; a long press always closes the screen.
        backHandler.install(
            this,
            onShortPress = { if (webView.canGoBack()) webView.goBack() },
            onLongPress = { finish() },
        )

        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33 the receiver is registered not exported; the system's attach and detach
        // broadcasts still arrive, and the permission answer comes back as this app's own
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }
        // Null means every device attached at start is checked.
        checkUsbDevices(null)

        // Read before the page starts loading, so onPageFinished can apply it.
        pendingPlaylistUrl = TvPreviewDeepLink.extractPlaylistUrl(intent.data)
        webView.loadUrl(PORTAL_URL)

        FxmlHost.start(this)
        TvPreviewBootstrap.onMainActivityReady(this)
        ApkUpdateChecker.checkOnStartup(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a playlist link are ignored.
        val playlistUrl = TvPreviewDeepLink.extractPlaylistUrl(intent.data) ?: return
        // A loaded page takes the link at once; otherwise onPageFinished applies it.
        if (pageLoaded) TvPreviewDeepLink.applyPreviewNav(webView, playlistUrl)
        else pendingPlaylistUrl = playlistUrl
    }

    override fun onResume() {
        super.onResume()
        ApkUpdateChecker.onActivityResumed(this)
    }

    override fun onPause() {
        ApkUpdateChecker.onActivityPaused(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared so that later calls cannot reach a destroyed WebView through this activity.
        ForkExoJsBridge.evalJs = null
        ForkExoJsBridge.evalWithResult = null
        // Unregistered first, so no detach can touch the list while it is being closed and
        // emptied.
        unregisterReceiver(usbReceiver)
        openUsbDevices.forEach { it.close() }
        openUsbDevices.clear()
        super.onDestroy()
    }

    /**
     * If the back handler consumes the event, the default dispatch is skipped.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        backHandler.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    /** Mass-storage interfaces of [device], or of every attached device when it is null. */
    private fun massStorageDevices(device: UsbDevice?): List<UsbMassStorageDevice> =
        UsbMassStorageDevice.getMassStorageDevices(this).filter { device == null || it.usbDevice == device }

    /** Opens devices already granted and asks permission for the others. */
    private fun checkUsbDevices(device: UsbDevice?) {
        for (storage in massStorageDevices(device)) {
            // Granted devices are opened at once; the rest fall through to a permission request.
            if (usbManager.hasPermission(storage.usbDevice)) {
                openUsbDevice(storage)
                continue
            }
            // The system adds the device and the answer to this intent, so it must be mutable.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // The package restriction keeps the answer inside this app. Every request uses the
            // same request code and intent, so they share one PendingIntent, and the system adds
            // the device to the broadcast it sends.
            val permissionIntent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
            usbManager.requestPermission(
                storage.usbDevice,
                PendingIntent.getBroadcast(this, 0, permissionIntent, flags),
            )
        }
    }

    /**
     * A failed init is only logged, and the device stays out of openUsbDevices; on success a toast
     * reports how many partitions were found.
     */
    private fun openUsbDevice(storage: UsbMassStorageDevice) {
        try {
            storage.init()
        } catch (e: Exception) {
            Log.e(TAG, "USB init failed", e)
            return
        }
        openUsbDevices.add(storage)
        Toast.makeText(this, "USB: найдено разделов — ${storage.partitions.size}", Toast.LENGTH_LONG).show()
    }

    private fun playCommand(commandJson: String?) {
        val command = try {
            // Null or malformed JSON becomes an empty object, so url is empty and the invalid-URL
            // toast is shown.
            JSONObject(commandJson ?: "")
        } catch (_: JSONException) {
            JSONObject()
        }
        val url = command.optString("url").trim()
        val uri = Uri.parse(url)
        if (url.isEmpty() || uri.scheme.isNullOrEmpty()) {
            Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show()
            return
        }
        val title = command.optString("title")
        try {
            // A saved external player takes priority; without one, the in-app player gets the
            // whole command, the TV flag and the current orientation.
            val external = externalVideoPlayerPackage
            if (external != null) {
                launchExternalVideoPlayer(uri, "video/*", title, explicitPackage = external)
            } else {
                startActivity(ForkExoLaunch.buildIntent(this, title, url, command, isTvBox(), isPortraitConfiguration))
            }
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_launch_player, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The page's way to the native parts. WebView calls it on its own thread, so anything touching
     * the screen goes to the main thread.
     */
    inner class PageBridge {
        @JavascriptInterface
        fun play(commandJson: String?) {
            // Called on a WebView thread, so playback is posted to the main thread.
            runOnUiThread { playCommand(commandJson) }
        }

        /** Blank clears the player; a name that is not a package name is refused. */
        @JavascriptInterface
        fun setExternalPlayer(pkg: String?): Boolean {
            // Returns false only for a name that is not blank but fails the package-name pattern;
            // blank input clears the saved player.
            when {
                pkg.isNullOrBlank() -> clearExternalVideoPlayerPackage()
                pkg.looksLikePackageName() -> externalVideoPlayerPackage = pkg
                else -> return false
            }
            return true
        }

        /**
         * Returns synchronously to the page's script.
         */
        @JavascriptInterface
        fun torrServeStatus(): String = ForkTorrServeManager.statusJsonFast()

        @JavascriptInterface
        fun torrServe(action: String?) {
            // Null or unknown actions are ignored. Install and delete run on ioScope, so the file
            // work stays off the bridge thread.
            val context = this@MainActivity
            when (action) {
                "start" -> ForkTorrServeService.start(context)
                "stop" -> ForkTorrServeService.stop(context)
                "restart" -> ForkTorrServeService.restart(context)
                "install" -> ioScope.launch { ForkTorrServeManager.installBinary() }
                "delete" -> ioScope.launch { ForkTorrServeManager.deleteBinary() }
                "refresh" -> {
                    ForkTorrServeManager.refreshStatusAsync()
                    ForkTorrServeManager.refreshRemoteVersionAsync()
                }
            }
        }

        @JavascriptInterface
        fun setTorrServeHost(host: String?) {
            // Null is passed on as an empty string.
            setForkTorrServeHost(host ?: "")
        }

        @JavascriptInterface
        fun setTorrServeEnabled(on: Boolean) {
            ForkTorrServeManager.setEnabled(on)
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        /** Name under which the page sees [PageBridge]. */
        const val JS_INTERFACE = "ForkNative"
    }
}
