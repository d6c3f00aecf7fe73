/*
 * Forwards Firebase messaging callbacks to Notify: new tokens pass straight through, and data
 * payloads become displayed notifications.
 */
package com.welralor.notify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

internal class NotifyMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Notify.deliverNewToken(token)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A payload lacking any of category, title or body is dropped without being displayed.
        val category = data["category"] ?: return
        val title = data["title"] ?: return
        val body = data["body"] ?: return
        Notify.display(this, category, title, body, data)
    }
}
