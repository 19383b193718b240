/*
 * Reads a small JSON document with a version code and an APK URL. When the code is above the
 * running one, it asks on the UI thread whether to update. On consent it downloads the APK into
 * the cache and opens it with an ACTION_VIEW intent through a FileProvider content URI. Network
 * work runs on new plain threads and comes back through runOnUiThread. Every failure, whether
 * network, HTTP status, JSON or file, is swallowed, so the user sees nothing.
 */
package net.mitanor.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the site for a newer app version and offers to install it.
 */
object AppUpdateManager {
    private const val APK_TYPE = "application/vnd.android.package-archive"

    /**
     * Fetches `{"version_code": N, "url": "<apk url>"}` from [url] off the main thread. Only a
     * newer version shows the dialog; any error shows nothing.
     */
    fun checkForUpdate(activity: Activity, url: String, currentVersionCode: Int) {
        Thread {
            try {
                val info = JSONObject(String(fetch(url)))
                // The url is read before the comparison, so a reply without it ends in the catch
                // even when no update is due.
                val apkUrl = info.getString("url")
                if (info.getInt("version_code") > currentVersionCode) {
                    activity.runOnUiThread { showDialog(activity, apkUrl) }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun showDialog(activity: Activity, apkUrl: String) {
        // The check can finish after the activity has gone, and showing a dialog on a finishing or
        // destroyed activity would fail.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage("Вышла новая версия приложения. Установить?")
            .setPositiveButton("Обновить") { _, _ -> downloadAndInstall(activity, apkUrl) }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun downloadAndInstall(activity: Activity, apkUrl: String) {
        Thread {
            try {
                // The folder is the one that xml/file_paths names.
                val file = File(activity.cacheDir, "updates/update.apk")
                file.parentFile?.mkdirs()
                file.writeBytes(fetch(apkUrl))
                // The authority is the package name plus .fileprovider, for example
                // net.mitanor.app.fileprovider; getUriForFile throws if no provider with that
                // authority covers the file, and the catch then drops the install.
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                val install = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.runOnUiThread { activity.startActivity(install) }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun fetch(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // Any status outside 200..299 becomes an exception, which both callers catch silently;
            // the reply body is never read then.
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
