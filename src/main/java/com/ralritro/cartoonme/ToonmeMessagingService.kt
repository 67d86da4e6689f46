/*
 * Turns incoming Firebase Cloud Messaging notification payloads into a local notification that
 * opens Launcher when tapped. Messages without a notification payload are ignored. On Android O
 * and later the channel is created on every message before posting, because a notification sent to
 * an unregistered channel is not shown.
 */
package com.ralritro.cartoonme

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ToonmeMessagingService: FirebaseMessagingService() {
    // [START receive_message]
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Check if message contains a notification payload.
        remoteMessage.notification?.run {
            val channelId = getString(R.string.default_notification_channel_id)

            // FLAG_ONE_SHOT lets this tap intent be used only once. CLEAR_TOP removes any
            // activities above an existing Launcher instead of stacking another copy on top.
            val contentIntent = PendingIntent.getActivity(
                this@ToonmeMessagingService,
                0,
                Intent(this@ToonmeMessagingService, Launcher::class.java)
                    .addFlags(FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_ONE_SHOT)

                val builder = NotificationCompat
                    .Builder(this@ToonmeMessagingService, channelId)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setColor(getColor(R.color.colorPrimary))
                    .setContentIntent(contentIntent)

            // Create Notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Default",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                NotificationManagerCompat
                    .from(this@ToonmeMessagingService)
                    .createNotificationChannel(channel)
            }

            val notificationManager = NotificationManagerCompat
                .from(this@ToonmeMessagingService)

            // The fixed id 1 makes each new message replace the notification already shown rather
            // than add another.
            notificationManager.notify(1, builder.build())
        }
    }
    // [END receive_message]
}
