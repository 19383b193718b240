/*
 * Keeps the newest push token in shared preferences and posts it, with a chat id, as a URL-encoded
 * form to the push-token URL from BuildConfig. registerIfNeeded reads the token on the calling
 * thread. It then runs the compare-and-send on one background thread. A token counts as sent for a
 * chat only after a 2xx answer, when it is stored under a per-chat key, so a failure simply leaves
 * the next call to send again.
 */
package net.mitanor.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Stores the FCM token and registers it on the site for each support chat.
 */
object PushTokenRegistrar {
    private const val PREFS = "push_token_prefs"
    private const val KEY_TOKEN = "fcm_token"

    // One background thread sends the registrations, so a chat and token pair is never sent twice
    // at once.
    private val executor = Executors.newSingleThreadExecutor()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveFcmToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Sends the stored token with the chat id, unless the site has already accepted that pair.
     * A failed send is tried again on the next call.
     */
    fun registerIfNeeded(context: Context, chatId: String) {
        val prefs = prefs(context)
        // With no token saved yet the call returns here on the caller's thread, so no task is
        // queued to send a token saved later.
        val token = prefs.getString(KEY_TOKEN, null) ?: return
        executor.execute {
            val registeredKey = "registered_$chatId"
            // The check runs inside the task, after any earlier queued send for the same chat has
            // finished and written its key, so repeated calls with one token send it once.
            if (prefs.getString(registeredKey, null) == token) return@execute
            if (send(chatId, token)) prefs.edit().putString(registeredKey, token).apply()
        }
    }

    private fun send(chatId: String, token: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            // Both values are encoded, so an & or = inside a chat id cannot break the form into
            // extra fields.
            val form = "chat_id=${URLEncoder.encode(chatId, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}"
            connection = (URL(BuildConfig.PUSH_TOKEN_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            connection.outputStream.use { it.write(form.toByteArray()) }
            // A non-2xx status counts as failure just as an exception does, so the caller writes
            // no key.
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}
