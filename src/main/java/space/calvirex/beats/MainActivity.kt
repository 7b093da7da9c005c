package space.calvirex.beats

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import org.json.JSONObject

/**
 * Hosts the web player in a WebView with [CalvirexNativeBridge] registered as "CalvirexNative", and
 * answers the offline audio URLs that the bridge saves from offline_tracks/<id>.mp3.
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView
    @Volatile
    private var playbackActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bridge = CalvirexNativeBridge(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(bridge, "CalvirexNative")
        webView.webViewClient = object : WebViewClient() {
            // The request-based overload calls this one. Other URLs go to the network.
            @Deprecated("Deprecated in Java")
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                if (!url.startsWith(OFFLINE_AUDIO_URL)) return null
                val file = bridge.trackFile(File(filesDir, "offline_tracks"), url.removePrefix(OFFLINE_AUDIO_URL))
                return file?.takeIf { it.exists() }?.let { WebResourceResponse("audio/mpeg", null, it.inputStream()) }
            }
        }
        setContentView(webView)
        webView.loadUrl(PLAYER_URL)
    }

    fun setPlaybackActive(active: Boolean) {
        playbackActive = active
    }

    // Called from the IO thread too, so the page is told on the UI thread.
    fun sendTrackDownloadProgress(id: String, progress: Int, status: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "window.onTrackDownloadProgress(${JSONObject.quote(id)}, $progress, ${JSONObject.quote(status)})", null)
        }
    }

    override fun onPause() {
        super.onPause()
        if (!playbackActive) {
            webView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    companion object {
        const val PLAYER_URL = "https://beats.calvirex.space/"
        const val OFFLINE_AUDIO_URL = "https://tracks.example/offline-audio/"
    }
}
