/*
 * Owns the two notification channels and builds the notifications that use them. A high-importance
 * chat channel carries operator replies, and a minimal, silent channel carries the poll service's
 * ongoing notice. Both builders call ensureChannel first, so they work even if MainActivity never
 * ran in this process. Tapping a notification from either builder opens MainActivity.
 */
package net.mitanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {
    const val CHANNEL_CHAT = "chat"
    const val CHANNEL_SERVICE = "background_service"
    /**
     * Every chat notification reuses this id, so a newer reply replaces the previous one rather
     * than stacking.
     */
    private const val NOTIFICATION_ID = 1

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; older versions skip creation and rely on the builder
        // settings instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating only when absent leaves alone a channel the user has already adjusted, because
        // recreating cannot change its importance anyway.
        if (manager.getNotificationChannel(CHANNEL_CHAT) == null) {
            NotificationChannel(
                CHANNEL_CHAT,
                "Ответы оператора",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { enableVibration(true) }.also { manager.createNotificationChannel(it) }
        }
        if (manager.getNotificationChannel(CHANNEL_SERVICE) == null) {
            NotificationChannel(
                CHANNEL_SERVICE,
                "Фоновая проверка ответа оператора",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }.also { manager.createNotificationChannel(it) }
        }
    }

    /** Публичный метод — показать уведомление в канале чата. */
    fun notify(context: Context, title: String, body: String) {
        ensureChannel(context)
        try {
            // Request code 0 with the same intent as in buildServiceNotification makes both share
            // one PendingIntent; FLAG_IMMUTABLE is required when targeting API 31 and above.
            val pendingIntent = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_CHAT)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

            // Before API 26, sound and vibration come from the notification itself rather than
            // from the channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            }

            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        } catch (_: SecurityException) { }
    }

    fun buildServiceNotification(context: Context): Notification {
        ensureChannel(context)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Service.example")
            .setContentText("Слежу за ответом оператора")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }
}
