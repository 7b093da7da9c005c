package space.calvirex.beats

import android.app.Notification
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs each job from a launched MainActivity, doing the page's part through the bridge it registered. */
@RunWith(RobolectricTestRunner::class)
class CalvirexBeatsTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("CalvirexNative") as CalvirexNativeBridge
    private val audio = ByteArray(100_000) { it.toByte() }

    /** Downloads t1 from a server answering [status]; gives what the page was told. */
    private fun download(status: Int): List<String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(status, audio.size.toLong()); it.responseBody.use { b -> b.write(audio) } }
        server.start()
        bridge.downloadTrack("t1", "Song", "Band", "", "http://127.0.0.1:${server.address.port}/")
        val told = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 1000) {
            if (told.lastOrNull()?.contains("downloading") == false) break
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { it != told.lastOrNull() }?.let { told.add(it) }
        }
        server.stop(0)
        return told
    }

    private fun startPlayback(): CalvirexPlaybackService {
        bridge.startBackgroundPlayback("Song", "Band", "")
        return Robolectric.buildService(CalvirexPlaybackService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    @Test
    fun launch() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://beats.calvirex.space/", shadowOf(webView).lastLoadedUrl)
        assertTrue(bridge.isNative())
    }

    @Test
    fun startBackgroundPlayback() {
        val extras = shadowOf(startPlayback()).lastForegroundNotification.extras
        assertEquals("Song", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Band", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun updatePlaybackState() {
        val service = startPlayback()
        bridge.updatePlaybackState(false, "Other", "Band 2")
        service.onStartCommand(shadowOf(activity).nextStartedService, 0, 2)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Other", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Band 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(android.R.drawable.ic_media_pause, notification.smallIcon.resId)
    }

    @Test
    fun stopBackgroundPlayback() {
        val service = startPlayback()
        bridge.stopBackgroundPlayback()
        service.onStartCommand(shadowOf(activity).nextStartedService, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun webViewPlaysOnOnlyWhilePlaybackIsActive() {
        bridge.startBackgroundPlayback("Song", "Band", "")
        controller.pause()
        assertFalse(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        bridge.stopBackgroundPlayback()
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
    }

    @Test
    fun downloadTrack() {
        val told = download(200)
        assertTrue(told.first().endsWith("\"downloading\")"))
        assertEquals("window.onTrackDownloadProgress(\"t1\", 100, \"completed\")", told.last())
        assertArrayEquals(audio, File(activity.filesDir, "offline_tracks/t1.mp3").readBytes())
    }

    @Test
    fun failedDownloadTellsErrorAndSavesNothing() {
        assertEquals(listOf("window.onTrackDownloadProgress(\"t1\", 0, \"error\")"), download(404))
        assertEquals("[]", bridge.getOfflineTracks())
    }

    @Test
    fun getOfflineTracks() {
        download(200)
        val track = JSONArray(bridge.getOfflineTracks()).getJSONObject(0)
        assertEquals("Song", track.getString("title"))
        assertEquals("https://tracks.example/offline-audio/t1", track.getString("audioUrl"))
    }

    @Test
    fun deleteOfflineTrack() {
        download(200)
        assertTrue(bridge.deleteOfflineTrack("t1"))
        assertEquals("[]", bridge.getOfflineTracks())
        assertFalse(File(activity.filesDir, "offline_tracks/t1.mp3").exists())
        assertFalse(bridge.deleteOfflineTrack("../x"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun offlineAudioIsAnsweredFromItsFile() {
        download(200)
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, "https://tracks.example/offline-audio/t1")!!
        assertEquals("audio/mpeg", response.mimeType)
        assertArrayEquals(audio, response.data.readBytes())
    }
}
