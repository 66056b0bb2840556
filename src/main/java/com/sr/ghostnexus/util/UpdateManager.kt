/*
 * Checks a remote server for a newer build of the running app, downloads it, and hands the APK to
 * the system package installer. checkForUpdate reads server info and calls its callback only when
 * that build is newer than the installed one; the caller then passes the same ApkInfo to
 * startUpdate. Server info comes first from a JSON metadata file, and falls back to a HEAD request
 * on the APK. startUpdate shows a top overlay and queues the download with DownloadManager. A
 * broadcast receiver and a polling watchdog thread race to handle the result, and a shared
 * AtomicBoolean lets only one of them install the APK or start a direct HttpURLConnection download
 * instead.
 */
package com.sr.ghostnexus.util

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * When an InstallIntentLauncher is given and the context is an Activity, installs go through it,
 * and the overlay stays until its result callback fires. Otherwise the intent is started directly
 * and the overlay is removed at once.
 */
class UpdateManager(private val context: Context, private val installIntentLauncher: InstallIntentLauncher? = null) {
    private val TAG = "UpdateManager"
    private val APK_URL = "https://updates.example/GhostNexus.apk"
    private val META_URL = "https://updates.example/GhostNexus.json"
    /**
     * Holds -1 until enqueue returns an id. The receiver and the watchdog both read this field
     * when they check or query the download.
     */
    private var downloadId: Long = -1
    /**
     * Set on the UI thread by showUpdateOverlay and cleared by removeUpdateOverlay. While it is
     * null, updateOverlayMessage and removeUpdateOverlay do nothing.
     */
    private var updateOverlay: TextView? = null

    /**
     * Describes either the server build or the installed one. apkUrl is empty for the installed
     * build. size and lastModified are 0 when unknown, and a null versionCode makes isNewerVersion
     * fall back to comparing dates.
     */
    data class ApkInfo(
        val apkUrl: String,
        val size: Long,
        val lastModified: Long,
        val versionCode: Long? = null,
        val versionName: String? = null,
        val mandatory: Boolean = false
    )

    /**
     * Every exception is logged and swallowed, so a failed check looks the same as "no update".
     * The callback runs in the caller's coroutine context, because the IO work returns through
     * withContext before the comparison.
     */
    suspend fun checkForUpdate(onUpdateAvailable: (ApkInfo) -> Unit) {
        try {
            Log.d(TAG, "Checking for updates...")
            val serverInfo = fetchServerApkInfo()
            if (serverInfo == null) {
                Log.d(TAG, "Could not fetch server APK info")
                return
            }
            // This call never throws. On failure it returns zeroed info with a null versionCode,
            // so the date rule applies against an installed time of 0. For example, a server
            // lastModified of 1_700_000_000_000 exceeds 0 + 300_000, so an update is reported.
            val currentInfo = getCurrentApkInfo()
            if (isNewerVersion(serverInfo, currentInfo)) {
                Log.d(TAG, "New version detected on server")
                onUpdateAvailable(serverInfo)
            } else {
                Log.d(TAG, "App is up to date")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking for updates", e)
        }
    }

    /**
     * If install permission is missing, this only shows the prompt and returns, so the caller must
     * call it again after the user grants it. Otherwise it returns once the download is queued,
     * and completion is handled later by the receiver, the watchdog or the fallback thread.
     */
    suspend fun startUpdate(apkInfo: ApkInfo) {
        if (!hasInstallPermission()) {
            withContext(Dispatchers.Main) {
                showInstallPermissionPrompt()
            }
            return
        }
        withContext(Dispatchers.Main) {
            showUpdateOverlay("Update found... downloading")
        }
        downloadAndInstallUpdate(apkInfo)
    }

    /**
     * Metadata is preferred because it can carry a version code. The HEAD fallback yields only
     * size and Last-Modified, so versionCode stays null and the comparison uses dates.
     */
    private suspend fun fetchServerApkInfo(): ApkInfo? = withContext(Dispatchers.IO) {
        val metaInfo = fetchServerReleaseMeta()
        if (metaInfo != null) return@withContext metaInfo

        try {
            val url = URL(APK_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "HEAD"
            // Only a 200 status is accepted. Any other code, including other 2xx codes, returns
            // null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // A missing or non-numeric Content-Length becomes 0. A missing or unparseable
                // Last-Modified also becomes 0, which isNewerVersion treats as "do not update".
                val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L
                val lastModified = connection.getHeaderField("Last-Modified")?.let { parseDate(it) } ?: 0L
                connection.disconnect()
                return@withContext ApkInfo(APK_URL, contentLength, lastModified)
            }
            connection.disconnect()
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching server APK info", e)
            null
        }
    }

    /**
     * Any failure returns null and is logged only at debug level, so fetchServerApkInfo moves on
     * to the HEAD probe. This covers a non-200 status, a network error and malformed JSON.
     */
    private suspend fun fetchServerReleaseMeta(): ApkInfo? = withContext(Dispatchers.IO) {
        try {
            val url = URL(META_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return@withContext null
            }

            // The whole response body is read into memory before parsing.
            val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            connection.disconnect()

            val json = JSONObject(body)
            // A missing, blank or non-https apk_url is replaced by APK_URL.
            val apkUrl = apkDownloadUrl(json.optString("apk_url", APK_URL))
            // The snake_case key wins when both spellings are present. optLong yields 0 for a
            // non-numeric value, and takeIf turns 0 or a negative number into null. For example,
            // "version_code": "abc" gives null, which sends isNewerVersion to the date comparison.
            val versionCode = when {
                json.has("version_code") -> json.optLong("version_code")
                json.has("versionCode") -> json.optLong("versionCode")
                else -> 0L
            }.takeIf { it > 0L }
            // A blank or absent name becomes null rather than an empty string.
            val versionName = when {
                json.has("version_name") -> json.optString("version_name")
                json.has("versionName") -> json.optString("versionName")
                else -> ""
            }.ifBlank { null }
            val mandatory = json.optBoolean("mandatory", false)
            // A negative size is clamped to 0, the same value used when no size key exists.
            val size = when {
                json.has("size") -> json.optLong("size")
                json.has("apk_size") -> json.optLong("apk_size")
                else -> 0L
            }.coerceAtLeast(0L)
            // Keys are tried in the order shown, and only the first one present is parsed. If that
            // value does not match any format, parseDate returns 0, even when a later key would
            // have parsed.
            val lastModified = when {
                json.has("last_modified") -> parseDate(json.optString("last_modified"))
                json.has("lastModified") -> parseDate(json.optString("lastModified"))
                json.has("published_at") -> parseDate(json.optString("published_at"))
                else -> 0L
            }

            ApkInfo(
                apkUrl = apkUrl,
                size = size,
                lastModified = lastModified,
                versionCode = versionCode,
                versionName = versionName,
                mandatory = mandatory
            )
        } catch (e: Exception) {
            Log.d(TAG, "No update metadata JSON available at $META_URL (${e.message})")
            null
        }
    }

    private fun apkDownloadUrl(apkUrl: String): String =
        apkUrl.takeIf { it.isNotBlank() && Uri.parse(it).scheme.equals("https", ignoreCase = true) } ?: APK_URL

    /**
     * Tries the formats in order and returns the first successful parse, or 0 when none match.
     * Each attempt uses Locale.US and GMT, so English day and month names parse whatever the
     * device locale is. The first two formats are HTTP header date forms, and the last two are UTC
     * ISO-8601 with a literal Z, without and with milliseconds.
     */
    private fun parseDate(dateString: String): Long {
        try {
            val formats = listOf(
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )
            for (format in formats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("GMT")
                    // A failed attempt throws into the empty catch, and the loop moves to the next
                    // format. A null parse result ends the loop with 0.
                    return sdf.parse(dateString)?.time ?: 0L
                } catch (e: Exception) { }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing date: $dateString", e)
        }
        return 0L
    }

    /**
     * Version code and install time come from PackageManager, and size comes from the installed
     * APK file on disk. lastModified is the package's lastUpdateTime, not the file's timestamp, so
     * the date rule compares the server time with when this build was installed or updated.
     */
    private fun getCurrentApkInfo(): ApkInfo {
        return try {
            // API 33 and later use the PackageInfoFlags overload. Older versions use the int-flags
            // form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null applicationInfo throws here, and the catch below turns that into the zeroed
            // result.
            val apkPath = packageInfo.applicationInfo!!.sourceDir
            val apkFile = File(apkPath)
            // longVersionCode exists from API 28. Older versions only have the int versionCode.
            val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            ApkInfo(
                apkUrl = "",
                size = apkFile.length(),
                lastModified = packageInfo.lastUpdateTime,
                versionCode = currentVersionCode,
                versionName = packageInfo.versionName
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error getting current APK info", e)
            ApkInfo("", 0, 0)
        }
    }

    /**
     * Version codes decide whenever both sides have one, and equal codes mean no update. Only
     * otherwise are timestamps compared, with a five-minute margin.
     */
    private fun isNewerVersion(serverInfo: ApkInfo, currentInfo: ApkInfo): Boolean {
        val serverVersionCode = serverInfo.versionCode
        val currentVersionCode = currentInfo.versionCode
        if (serverVersionCode != null && currentVersionCode != null) {
            val isNewer = serverVersionCode > currentVersionCode
            Log.i(TAG, "Version check by versionCode: server=$serverVersionCode, current=$currentVersionCode, newer=$isNewer")
            return isNewer
        }

        // An unknown server date never triggers an update, whatever the installed date is.
        if (serverInfo.lastModified == 0L) {
            Log.d(TAG, "Could not determine server APK modification date. Skipping update.")
            return false
        }
        val serverDate = Date(serverInfo.lastModified)
        val currentDate = Date(currentInfo.lastModified)
        // This format uses the device's default time zone and is used only for the log lines
        // below.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        Log.i(TAG, "Update Check: Server version date: ${dateFormat.format(serverDate)} (${serverInfo.lastModified})")
        Log.i(TAG, "Update Check: Installed version date: ${dateFormat.format(currentDate)} (${currentInfo.lastModified})")
        // 300_000 ms, an Int that is widened to Long in the addition.
        val FIVE_MINUTES_IN_MILLIS = 5 * 60 * 1000
        // The server time must exceed install time plus the margin. With an install time of
        // 10_000_000, a server time of 10_200_000 gives false, and 10_400_000 gives true.
        if (serverInfo.lastModified > (currentInfo.lastModified + FIVE_MINUTES_IN_MILLIS)) {
            Log.i(TAG, "New version DETECTED (older than 5 minutes).")
            return true
        }
        Log.i(TAG, "Same or older version, or not significantly newer. No update needed.")
        return false
    }

    /**
     * With an Activity, a TextView is added at the top of the window's content root on the UI
     * thread, and its reference is stored in updateOverlay. With any other context, the message
     * appears only as a long Toast, and later calls to update or remove it do nothing.
     */
    private fun showUpdateOverlay(message: String) {
        if (context is Activity) {
            context.runOnUiThread {
                try {
                    val overlay = TextView(context)
                    overlay.text = message
                    overlay.setTextColor(Color.WHITE)
                    overlay.setBackgroundColor(Color.parseColor("#88000000")) // dark transparent
                    overlay.gravity = Gravity.CENTER
                    // Only this exact text gets the smaller size. Every other message uses 16sp.
                    val isNoUpdateMessage = message == "Current version detected, No update necessary"
                    overlay.textSize = if (isNoUpdateMessage) 13f else 16f // Smaller text for "No update needed" message
                    overlay.setPadding(20, 20, 20, 20)
                    // FrameLayout params are used so that the TOP gravity positions the view when
                    // the content root is a FrameLayout.
                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.TOP
                    val rootView = context.window.decorView.findViewById<ViewGroup>(android.R.id.content)
                    rootView.addView(overlay, params)
                    updateOverlay = overlay
                } catch (e: Exception) {
                    Log.e(TAG, "Error showing update overlay", e)
                }
            }
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The null check happens before posting, and the safe call inside covers an overlay removed in
     * between. With a non-Activity context, this does nothing and shows no Toast.
     */
    private fun updateOverlayMessage(message: String) {
        if (context is Activity && updateOverlay != null) {
            context.runOnUiThread {
                updateOverlay?.text = message
            }
        }
    }

    /**
     * Public, so callers can clear the overlay themselves. The removal runs on the UI thread, and
     * failures are only logged.
     */
    fun removeUpdateOverlay() {
        if (context is Activity && updateOverlay != null) {
            context.runOnUiThread {
                try {
                    val rootView = context.window.decorView.findViewById<ViewGroup>(android.R.id.content)
                    rootView.removeView(updateOverlay)
                    updateOverlay = null
                } catch (e: Exception) {
                    Log.e(TAG, "Error removing update overlay", e)
                }
            }
        }
    }

    /**
     * Queues the APK with DownloadManager, then watches for the result in two ways at once. The
     * handled flag makes sure exactly one outcome runs: install, fallback after failure, or
     * fallback after the timeout.
     */
    private fun downloadAndInstallUpdate(apkInfo: ApkInfo) {
        try {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // This is the app-specific external Downloads directory. It is null when external
            // storage is unavailable, and the throw sends control to the catch below.
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IllegalStateException("External files downloads directory unavailable")
            val apkFile = File(downloadsDir, "GhostNexus-update.apk")
            // Any APK left from an earlier run is removed before the new download writes to the
            // same file name.
            if (apkFile.exists()) {
                apkFile.delete()
            }

            // The URL is checked again here, so a non-https value in ApkInfo still falls back to
            // APK_URL.
            val targetUrl = apkDownloadUrl(apkInfo.apkUrl)
            val request = DownloadManager.Request(Uri.parse(targetUrl))
                .setTitle("Ghost Nexus Update")
                .setDescription("Downloading new version")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "GhostNexus-update.apk")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            downloadId = downloadManager.enqueue(request)
            // Shared by the receiver and the watchdog thread. compareAndSet lets only the first of
            // them act, and the watchdog's loop ends once it is set.
            val handled = AtomicBoolean(false)

            // Broadcasts for other download ids are ignored. The receiver unregisters itself on
            // the first matching broadcast. Any status other than successful, including an
            // unreadable one, starts the direct-download fallback.
            val onComplete = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (id == downloadId) {
                        try { ctx.unregisterReceiver(this) } catch (_: Exception) {}
                        val query = DownloadManager.Query().setFilterById(downloadId)
                        val cursor = downloadManager.query(query)
                        // An empty cursor, for example after the watchdog removed the download,
                        // does nothing here. By then handled is already set.
                        if (cursor.moveToFirst()) {
                            // A missing column gives -1, which counts as a failure.
                            val status = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS).let { idx ->
                                if (idx != -1) cursor.getInt(idx) else -1
                            }
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                if (handled.compareAndSet(false, true)) {
                                    // Runs on the main thread, because the receiver is registered
                                    // without a Handler, so no runOnUiThread hop is needed.
                                    updateOverlayMessage("Download complete. Installing...")
                                    installApk(apkFile)
                                }
                            } else {
                                val reason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON).let { idx ->
                                    if (idx != -1) cursor.getInt(idx) else -1
                                }
                                Log.e(TAG, "Download failed. DownloadManager reason=$reason")
                                if (handled.compareAndSet(false, true)) {
                                    updateOverlayMessage("Primary download failed. Retrying...")
                                    fallbackDirectDownload(apkInfo, apkFile)
                                }
                            }
                        }
                        cursor.close()
                    }
                }
            }

            // API 33 and later use the overload with the export flag. Older versions only have the
            // two-argument form.
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(onComplete, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(onComplete, filter)
            }

            // Watchdog: poll the DownloadManager status periodically in case the broadcast never arrives
            Thread {
                // Polls every 1.5 s until handled is set by either path. Pending and running
                // statuses keep the loop going. The timeout is measured from when the thread
                // starts, so it fires at the first check after 120 s, roughly 120 to 121.5 s in.
                val startedAt = System.currentTimeMillis()
                while (!handled.get()) {
                    try {
                        val q = DownloadManager.Query().setFilterById(downloadId)
                        val c: Cursor = downloadManager.query(q)
                        if (c.moveToFirst()) {
                            val idxStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val status = if (idxStatus != -1) c.getInt(idxStatus) else -1
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                c.close()
                                if (handled.compareAndSet(false, true)) {
                                    // With an Activity, the work hops to the UI thread because
                                    // installApk may show a dialog and start an activity.
                                    // Otherwise it runs directly on this worker thread.
                                    if (context is Activity) {
                                        context.runOnUiThread {
                                            updateOverlayMessage("Download complete. Installing...")
                                            installApk(apkFile)
                                        }
                                    } else {
                                        installApk(apkFile)
                                    }
                                }
                                return@Thread
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                val idxReason = c.getColumnIndex(DownloadManager.COLUMN_REASON)
                                val reason = if (idxReason != -1) c.getInt(idxReason) else -1
                                Log.e(TAG, "Download failed (watchdog). reason=$reason")
                                c.close()
                                if (handled.compareAndSet(false, true)) {
                                    if (context is Activity) {
                                        context.runOnUiThread {
                                            updateOverlayMessage("Primary download failed. Retrying...")
                                            fallbackDirectDownload(apkInfo, apkFile)
                                        }
                                    } else {
                                        fallbackDirectDownload(apkInfo, apkFile)
                                    }
                                }
                                return@Thread
                            }
                        }
                        c.close()
                    } catch (e: Exception) {
                        // A failed query is logged, and polling continues until the timeout or
                        // another path sets handled.
                        Log.e(TAG, "Download watchdog error", e)
                    }

                    // Safety timeout: avoid hanging forever
                    if (System.currentTimeMillis() - startedAt > 120_000) { // 2 minutes
                        if (handled.compareAndSet(false, true)) {
                            // The system download must stop before the fallback writes the same file.
                            downloadManager.remove(downloadId)
                            if (context is Activity) {
                                context.runOnUiThread {
                                    updateOverlayMessage("Download taking too long. Retrying...")
                                    fallbackDirectDownload(apkInfo, apkFile)
                                }
                            } else {
                                fallbackDirectDownload(apkInfo, apkFile)
                            }
                        }
                        return@Thread
                    }
                    Thread.sleep(1500)
                }
            }.start()
        } catch (e: Exception) {
            // Reached when anything fails before the watchdog starts, such as a missing downloads
            // directory or a failed enqueue. With a directory available, the same file path goes
            // to the direct download. Otherwise the update is abandoned and a Toast is shown.
            Log.e(TAG, "Error downloading update", e)
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (downloadsDir != null) {
                val apkFile = File(downloadsDir, "GhostNexus-update.apk")
                updateOverlayMessage("Primary download failed. Retrying...")
                fallbackDirectDownload(apkInfo, apkFile)
            } else {
                updateOverlayMessage("Download failed. Continuing with current version.")
                removeUpdateOverlay()
                Toast.makeText(context, "Download failed, continuing with current version", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Downloads on a new thread with HttpURLConnection, with longer timeouts than the metadata
     * requests. Redirects are followed within the same protocol. A non-2xx status, an I/O error or
     * an empty file all end in the failure branch.
     */
    private fun fallbackDirectDownload(apkInfo: ApkInfo, apkFile: File) {
        Thread {
            try {
                val targetUrl = apkDownloadUrl(apkInfo.apkUrl)
                val conn = URL(targetUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.instanceFollowRedirects = true
                conn.requestMethod = "GET"
                conn.connect()

                val code = conn.responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code")
                }

                // Any partial file is deleted before streaming starts, so the output always begins
                // empty.
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                conn.inputStream.buffered().use { input ->
                    FileOutputStream(apkFile).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var read: Int
                        // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
                        while (input.read(buffer).also { read = it } > 0) {
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }

                conn.disconnect()
                // A zero-byte result is treated as a failed download, not installed.
                if (apkFile.length() <= 0L) {
                    throw IllegalStateException("Empty APK download")
                }

                // Installation is handed to the UI thread for the same reason as in the watchdog.
                if (context is Activity) {
                    context.runOnUiThread {
                        updateOverlayMessage("Download complete. Installing...")
                        installApk(apkFile)
                    }
                } else {
                    installApk(apkFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Fallback download failed", e)
                // For a non-Activity context, no Toast is shown from this background thread.
                if (context is Activity) {
                    context.runOnUiThread {
                        updateOverlayMessage("Download failed. Continuing with current version.")
                        removeUpdateOverlay()
                        Toast.makeText(context, "Download failed, continuing with current version", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    removeUpdateOverlay()
                }
            }
        }.start()
    }

    /**
     * Permission is checked again because it could have been revoked during the download. The APK
     * is shared through a content URI from the FileProvider with authority packageName +
     * ".provider", so the file's folder must be one that provider shares. The read grant lets the
     * installer open that URI.
     */
    private fun installApk(apkFile: File) {
        try {
            if (!hasInstallPermission()) {
                showInstallPermissionPrompt()
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
            val uri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                apkFile
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Both conditions are required. In this branch the overlay stays until the launcher
            // reports back through onInstallResult.
            if (installIntentLauncher != null && context is Activity) {
                installIntentLauncher.launchInstallIntent(intent, object : InstallResultListener {
                    override fun onInstallResult() {
                        removeUpdateOverlay()
                    }
                })
            } else {
                // The overlay is removed as soon as the installer starts, not when installation
                // finishes.
                context.startActivity(intent)
                removeUpdateOverlay()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error installing APK", e)
            updateOverlayMessage("Installation failed. Continuing with current version.")
            removeUpdateOverlay()
            Toast.makeText(context, "Installation failed, continuing with current version", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reflects the per-app "Install unknown apps" setting. This call exists from API 26.
     */
    private fun hasInstallPermission(): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * With an Activity, this shows a dialog whose button opens this app's unknown-sources settings
     * screen through a package: URI. It must run on the main thread. startUpdate switches to Main
     * first, and every installApk path reaches it on the UI thread when the context is an
     * Activity. Other contexts get a Toast.
     */
    private fun showInstallPermissionPrompt() {
        val message = "To install updates, enable 'Install unknown apps' for Ghost Nexus."
        if (context is Activity) {
            AlertDialog.Builder(context)
                .setTitle("Enable App Install Permission")
                .setMessage(message)
                .setPositiveButton("Open Settings") { _, _ ->
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
