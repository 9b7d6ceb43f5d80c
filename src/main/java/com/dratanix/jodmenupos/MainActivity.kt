package com.dratanix.jodmenupos

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.dratanix.jodmenupos.ticket.AppVisibility
import com.dratanix.jodmenupos.ticket.TicketPrintService

/**
 * The main screen: the store's web POS in a WebView, with [PosBridge] added for printing, sounds and
 * settings.
 */
class MainActivity : Activity() {

    private lateinit var prefs: AppPrefs
    private lateinit var sound: AlertSound
    private lateinit var web: WebView
    private lateinit var errorView: View

    /** The page shown. Written on the main thread, read by the bridge on its own thread. */
    @Volatile
    private var pageUrl: String? = null

    /** The site last loaded, so a site chosen in settings is loaded on return. */
    private var loadedBase: String? = null

    /** The page's pending file input, answered in [onActivityResult]. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = AppPrefs(this)
        sound = AlertSound(this) { }
        errorView = requireViewById(R.id.error_view)
        web = requireViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = PageClient()
        web.webChromeClient = ChromeClient()
        web.addJavascriptInterface(PosBridge(this, web, sound), PosBridge.NAME)

        requireViewById<View>(R.id.retry).setOnClickListener {
            errorView.visibility = View.GONE
            web.reload()
        }
        requireViewById<View>(R.id.error_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // A saved active ticket config keeps the background service running.
        TicketPrintService.sync(this)
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.onForeground()
        val base = prefs.baseUrl
        if (base != loadedBase) {
            loadedBase = base
            pageUrl = base
            errorView.visibility = View.GONE
            web.loadUrl(base)
        }
    }

    override fun onStop() {
        AppVisibility.onBackground()
        super.onStop()
    }

    override fun onDestroy() {
        sound.release()
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_FILE) return super.onActivityResult(requestCode, resultCode, data)
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        fileCallback = null
    }

    /** True only while the page shown is on the chosen site. Safe off the main thread. */
    fun isTrustedPage(): Boolean = AppPrefs.isAllowedUrl(pageUrl, prefs.baseUrl)

    fun onTicketConfigChanged(enabled: Boolean) {
        TicketPrintService.sync(this)
    }

    fun isBatteryOptimized(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == false

    /** The system's request to let this app ignore battery optimisation. */
    fun openBatterySettings() = openOutside(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))

    /** The system's text-to-speech settings, to install or choose a Thai voice. */
    fun openSpeechSettings() = openOutside(Intent(ACTION_TTS_SETTINGS))

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Pages of the chosen site stay in the WebView; any other link opens in another app.
            if (!request.isForMainFrame || AppPrefs.isAllowedUrl(url.toString(), prefs.baseUrl)) return false
            openOutside(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            pageUrl = url
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            pageUrl = url
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            requireViewById<TextView>(R.id.error_message).text = getString(R.string.error_message, error.description)
            errorView.visibility = View.VISIBLE
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            try {
                startActivityForResult(params.createIntent(), REQUEST_FILE)
            } catch (e: ActivityNotFoundException) {
                fileCallback = null
                callback.onReceiveValue(null)
                Toast.makeText(this@MainActivity, R.string.no_file_picker, Toast.LENGTH_SHORT).show()
            }
            return true
        }
    }

    private companion object {
        const val REQUEST_FILE = 7
        const val ACTION_TTS_SETTINGS = "com.android.settings.TTS_SETTINGS"
    }
}

/** Starts another app's screen; says so when no app can take it. */
internal fun Activity.openOutside(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
    }
}
