/*
 * Hosts the site in the base web activity and, on creation, sets up notifications, push token
 * retrieval, the update check and chat tracking. Every 15 seconds, and whenever the site finishes
 * loading, it asks ChatTracker for the chat id. A resolved id registers the push token through
 * PushTokenRegistrar and starts PollService. The poll service is started at most once per activity
 * instance, and right away on creation if an earlier session already stored an id.
 */
package net.mitanor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import net.mitanor.core.AppUpdateManager
import net.mitanor.core.BaseWebActivity

/**
 * Точка входа — WebView сайта.
 *
 * PollService — запасной канал, проверяет ответы в фоне раз в 20 сек.
 */
class MainActivity : BaseWebActivity() {

    override fun getSiteUrl(): String = "https://service.example"

    override fun getRestoreLastUrl(): Boolean = true

    /**
     * The result is ignored, so startup continues whether or not the permission is granted.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Guards startPollService so the foreground service start is requested only once per activity
     * instance, even though the tick resolves the id repeatedly.
     */
    private var pollServiceStarted = false

    private val handler = Handler(Looper.getMainLooper())
    private val chatTrackingTick = object : Runnable {
        override fun run() {
            resolveChatId()
            // Rescheduling itself makes this repeat every 15 seconds until onDestroy clears the
            // handler.
            handler.postDelayed(this, 15_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NotificationHelper.ensureChannel(this)
        ensureNotificationPermission()

        // FCM: запрашиваем актуальный токен при каждом запуске.
        fetchPushToken()

        AppUpdateManager.checkForUpdate(
            this,
            "https://service.example/api.php?r=app_version&app=client",
            BuildConfig.VERSION_CODE,
        )

        handler.postDelayed(chatTrackingTick, 15_000L)
        if (ChatTracker.currentChatId(this) != null) {
            startPollService()
        }
    }

    /**
     * Получает FCM-токен и сохраняет его через PushTokenRegistrar.
     */
    private fun fetchPushToken() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) return@addOnCompleteListener
                    // The token result is nullable, so a null token is skipped just like a failed
                    // task.
                    val token = task.result ?: return@addOnCompleteListener
                    PushTokenRegistrar.saveFcmToken(this, token)
                }
        } catch (_: Exception) {
            // Ошибки Firebase игнорируются.
        }
    }

    override fun onSiteLoaded(webView: WebView) {
        super.onSiteLoaded(webView)
        resolveChatId()
    }

    private fun resolveChatId() {
        ChatTracker.resolveFromWebView(this, webView) { chatId ->
            PushTokenRegistrar.registerIfNeeded(this, chatId)
            startPollService()
        }
    }

    private fun startPollService() {
        if (pollServiceStarted) return
        pollServiceStarted = true
        ContextCompat.startForegroundService(this, Intent(this, PollService::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending tick so it does not keep running against this destroyed activity and
        // its WebView.
        handler.removeCallbacksAndMessages(null)
    }

    private fun ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
