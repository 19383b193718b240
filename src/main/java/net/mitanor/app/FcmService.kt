/*
 * Receives Firebase push events: a refreshed token is handed to PushTokenRegistrar, and each
 * incoming message is shown as a chat notification.
 */
package net.mitanor.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging — сохраняет токен и показывает уведомление через NotificationHelper.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenRegistrar.saveFcmToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Messages without a notification payload, such as data-only pushes, fall back to fixed
        // title and body texts.
        val title = message.notification?.title
            ?: "Service.example"
        val body = message.notification?.body
            ?: "Оператор ответил в чате"
        NotificationHelper.notify(this, title, body)
    }
}
