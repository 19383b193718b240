/*
 * Runs a foreground service that polls the message list for the stored chat every 20 seconds. It
 * posts a chat notification when a new last message comes from the manager. Ticks are scheduled on
 * the main looper, while the request and the count comparison run one at a time on a single
 * background thread. Per-chat message counts are kept in private preferences under seen_ plus the
 * chat id, so a restarted service compares against the last seen length.
 */
package net.mitanor.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Запасной канал: foreground-сервис, который раз в 20 сек проверяет ответ оператора.
 * Запускается только когда есть активный chat (ChatTracker.currentChatId != null).
 */
class PollService : Service() {

    companion object {
        private const val SERVICE_NOTIFICATION_ID = 2
        private const val CHECK_INTERVAL_MS = 20_000L
        private const val PREFS = "poll_service_prefs"
    }

    private val handler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Stops repeated onStartCommand calls from scheduling a second, parallel tick chain.
     */
    private var ticking = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(SERVICE_NOTIFICATION_ID, NotificationHelper.buildServiceNotification(this))
        if (!ticking) {
            ticking = true
            handler.postDelayed(tickRunnable, CHECK_INTERVAL_MS)
        }
        // START_STICKY asks the system to recreate the service after it is killed; this method
        // then schedules the tick chain again.
        return START_STICKY
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            checkForReply()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private fun checkForReply() {
        // Without a stored chat id the tick does nothing, but it is still rescheduled.
        val chatId = ChatTracker.currentChatId(this) ?: return

        executor.execute {
            val messages = fetchMessages(chatId) ?: return@execute
            val prefs = prefs()
            val seenKey = "seen_$chatId"
            val seen = prefs.getInt(seenKey, -1)

            // The first successful fetch only records a baseline, so messages that existed before
            // polling began never trigger a notification.
            if (seen == -1) {
                // Первый запуск — фиксируем текущее состояние
                prefs.edit().putInt(seenKey, messages.length()).apply()
                return@execute
            }

            // Only growth counts. With seen 5 and 7 messages now, just the last message is
            // checked. A shrinking list only lowers the stored count below.
            if (messages.length() > seen) {
                // Есть новые сообщения — уведомляем, если последнее от оператора
                val last = messages.optJSONObject(messages.length() - 1)
                if (last != null && last.optString("sender") == "manager") {
                    // Texts longer than 120 characters are cut to 117 plus an ellipsis, 118
                    // characters in total.
                    val text = last.optString("text", "")
                    NotificationHelper.notify(
                        this,
                        "Оператор ответил",
                        if (text.length > 120) text.take(117) + "…" else text
                    )
                }
            }

            prefs.edit().putInt(seenKey, messages.length()).apply()
        }
    }

    private fun fetchMessages(chatId: String): JSONArray? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("https://service.example/api.php?r=messages&id=${URLEncoder.encode(chatId, "UTF-8")}")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            // Non-2xx responses, network errors and unparsable JSON all yield null, which skips
            // the tick without updating the stored count.
            if (connection.responseCode !in 200..299) return null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).optJSONArray("messages")
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
    }
}
