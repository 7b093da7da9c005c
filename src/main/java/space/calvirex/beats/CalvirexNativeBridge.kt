/*
 * Lets a WebView's JavaScript drive background playback and manage offline tracks. The playback
 * methods each send an Intent with an action string and extras to CalvirexPlaybackService, then
 * mirror the playing flag onto the activity. A download streams the audio to a ".part" file on the
 * IO dispatcher and renames it when done. On success it records the track in a JSON array kept in
 * shared preferences under "tracks_json" and reports back through
 * activity.sendTrackDownloadProgress. Deleting and saving metadata are synchronized on the bridge
 * instance, so their read-modify-write of that array cannot interleave.
 */
package space.calvirex.beats

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.webkit.JavascriptInterface
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CalvirexNativeBridge(private val activity: MainActivity) {

    private val prefs: SharedPreferences = activity.getSharedPreferences("calvirex_beats_offline", Context.MODE_PRIVATE)
    /**
     * Uses the Main dispatcher, so the code after withContext in downloadTrack (saving metadata
     * and the final progress report) runs on the main thread.
     */
    private val bridgeScope = CoroutineScope(Dispatchers.Main)

    @JavascriptInterface
    fun isNative(): Boolean = true

    @JavascriptInterface
    fun startBackgroundPlayback(title: String, artist: String, thumbnail: String) {
        val intent = Intent(activity, CalvirexPlaybackService::class.java).apply {
            action = "space.calvirex.beats.ACTION_START"
            putExtra("extra_title", title)
            putExtra("extra_artist", artist)
            putExtra("extra_thumbnail", thumbnail)
        }
        startService(intent)
        // Runs even if starting the service failed, because startService below catches every
        // exception.
        activity.setPlaybackActive(true)
    }

    @JavascriptInterface
    fun updatePlaybackState(isPlaying: Boolean, title: String, artist: String) {
        val intent = Intent(activity, CalvirexPlaybackService::class.java).apply {
            action = "space.calvirex.beats.ACTION_UPDATE"
            putExtra("extra_is_playing", isPlaying)
            putExtra("extra_title", title)
            putExtra("extra_artist", artist)
        }
        startService(intent)
        // The activity flag follows isPlaying, so a pause update clears it while the service keeps
        // the track's details.
        activity.setPlaybackActive(isPlaying)
    }

    @JavascriptInterface
    fun stopBackgroundPlayback() {
        val intent = Intent(activity, CalvirexPlaybackService::class.java).apply {
            action = "space.calvirex.beats.ACTION_STOP"
        }
        startService(intent)
        activity.setPlaybackActive(false)
    }

    @JavascriptInterface
    fun getOfflineTracks(): String {
        // Returns the stored array text as it is, or "[]" when nothing has been saved.
        return prefs.getString("tracks_json", "[]") ?: "[]"
    }

    @JavascriptInterface
    @Synchronized
    fun deleteOfflineTrack(id: String): Boolean {
        try {
            val dir = File(activity.filesDir, "offline_tracks")
            // An id that resolves outside the directory returns false before the preferences are
            // touched.
            val file = trackFile(dir, id) ?: return false
            if (file.exists()) {
                file.delete()
            }

            val arr = JSONArray(prefs.getString("tracks_json", "[]") ?: "[]")
            // Every entry with a matching id is dropped. The method still returns true when no
            // entry matched.
            val nextArr = JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                if (item.optString("id") != id) {
                    nextArr.put(item)
                }
            }
            prefs.edit().putString("tracks_json", nextArr.toString()).apply()
            return true
        } catch (e: Exception) {
            // Reached, for example, on malformed stored JSON, and the audio file may already be
            // gone by then.
            return false
        }
    }

    @JavascriptInterface
    fun downloadTrack(id: String, title: String, artist: String, thumbnail: String, audioUrl: String) {
        bridgeScope.launch {
            val success = withContext(Dispatchers.IO) {
                downloadFile(id, audioUrl)
            }
            // Completion is reported as 100 only after the metadata is saved, and any failure is
            // reported as 0 with "error".
            if (success) {
                saveOfflineMetadata(id, title, artist, thumbnail)
                activity.sendTrackDownloadProgress(id, 100, "completed")
            } else {
                activity.sendTrackDownloadProgress(id, 0, "error")
            }
        }
    }

    private fun downloadFile(id: String, audioUrl: String): Boolean {
        try {
            val dir = File(activity.filesDir, "offline_tracks")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val file = trackFile(dir, id) ?: return false
            // Writing to ".part" means the ".mp3" name appears only through the rename after the
            // whole stream has been read.
            val part = File("$file.part")
            // For HttpURLConnection, an error status makes inputStream throw, so the method
            // returns false through the catch.
            val conn = URL(audioUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            conn.requestMethod = "GET"
            conn.connect()

            // This is -1 when the server sends no length, and then no "downloading" progress is
            // reported.
            val fileLength = conn.contentLength
            var downloaded = 0

            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int
                    var lastReportedProgress = 0

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        // Report progress in steps of at least 5 percent
                        if (fileLength > 0) {
                            // The multiplication is done in Long so large byte counts don't
                            // overflow. For example, 3,000,000 of 10,000,000 bytes gives 30.
                            val progress = ((downloaded * 100L) / fileLength).toInt()
                            // With 30 last reported, a progress of 34 is skipped and 35 is sent.
                            if (progress >= lastReportedProgress + 5) {
                                lastReportedProgress = progress
                                // This call runs on the IO thread, unlike the final reports in
                                // downloadTrack.
                                activity.sendTrackDownloadProgress(id, progress, "downloading")
                            }
                        }
                    }
                }
            }
            // A failed rename returns false even though the bytes were downloaded.
            return part.renameTo(file)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Compares canonical paths against the directory plus a trailing separator. For example, id
     * "../x" resolves to filesDir/x.mp3 and yields null, and the separator also rejects a sibling
     * folder such as "offline_tracks2".
     */
    fun trackFile(dir: File, id: String): File? {
        val file = File(dir, "$id.mp3")
        val basePath = dir.canonicalPath + File.separator
        return if (file.canonicalPath.startsWith(basePath)) file else null
    }

    @Synchronized
    private fun saveOfflineMetadata(id: String, title: String, artist: String, thumbnail: String) {
        try {
            val arr = JSONArray(prefs.getString("tracks_json", "[]") ?: "[]")
            val obj = JSONObject().apply {
                put("id", id)
                put("title", title)
                put("artist", artist)
                put("thumbnail", thumbnail)
                // Points playback at the MainActivity.OFFLINE_AUDIO_URL prefix plus the id, not at
                // the network URL used for the download.
                put("audioUrl", "${MainActivity.OFFLINE_AUDIO_URL}$id")
                put("category", "Offline \uD83D\uDCE5")
                put("isOffline", true)
            }
            // Walks backwards so each removal leaves the indices still to be visited unchanged.
            // The new entry then goes to the end.
            for (i in arr.length() - 1 downTo 0) {
                if (arr.getJSONObject(i).optString("id") == id) {
                    arr.remove(i)
                }
            }
            arr.put(obj)
            prefs.edit().putString("tracks_json", arr.toString()).apply()
        } catch (e: Exception) {
        }
    }

    private fun startService(intent: Intent) {
        try {
            // From API 26 a service started this way must call startForeground itself within the
            // system's deadline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent)
            } else {
                activity.startService(intent)
            }
        } catch (e: Exception) {
        }
    }
}
