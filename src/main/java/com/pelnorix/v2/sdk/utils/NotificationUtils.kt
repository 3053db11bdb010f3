/*
 * Builds, posts and cancels the SDK's Android notifications, keyed by a caller-chosen notification
 * id. Both builders follow the same path: decode the icon resource into a 128x128 large icon, set
 * the title and message with big-text style and the fixed status-bar small icon, attach an
 * optional tap intent, create the channel on API 26+ only if it does not exist yet, set the
 * default notification sound, then build, post and return the Notification. The foreground variant
 * is ongoing on a low-importance channel hidden from the lock screen. The other uses a
 * high-importance public channel with vibration. Both builders are synchronized on the object, so
 * they never run at the same time.
 */
package com.pelnorix.v2.sdk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.pelnorix.android.tracking.R

object NotificationUtils {

    /**
     * Posting again with the same notificationId replaces the earlier notification rather than
     * adding a second one.
     */
    @Synchronized
    fun createOrUpdateForegroundNotification(
        context: Context,
        notificationId: Int,
        channelId: String,
        channelName: String,
        title: String,
        message: String,
        iconId: Int,
        intent: Intent? = null,
        autoCancel: Boolean = false) : Notification {

        // A missing resource, a failed decode or a null result from decodeResource (for example
        // for a vector drawable) leaves the large icon unset. Scaling is to a fixed 128x128
        // without filtering, whatever the source aspect ratio.
        val largeIcon = try {
            BitmapFactory.decodeResource(context.resources, iconId)?.let { iconBitmap ->
                Bitmap.createScaledBitmap(iconBitmap, 128, 128, false)
            }
        } catch (t: Throwable) {
            null
        }

        // setOngoing(true) keeps the user from swiping the notification away. autoCancel only
        // decides whether a tap removes it.
        var notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_tracking_sdk_status_bar)
            .setOngoing(true)
            .setAutoCancel(autoCancel)


        if(largeIcon != null){
            notificationBuilder = notificationBuilder.setLargeIcon(largeIcon)
        }

        // The intent is wrapped with request code 0 and the flags from ContextUtils, so a tap
        // starts the activity directly with no synthetic back stack.
        if(intent != null){
            notificationBuilder = notificationBuilder.setContentIntent(
                PendingIntent.getActivity(context, 0, intent, ContextUtils.pendingIntentMutableFlags))
        }

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, so importance and visibility from its first
            // creation, or from user changes, stay in force even if channelName differs.
            if(notifManager.getNotificationChannel(channelId) == null){
                val mChannel = NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW)

                mChannel.enableLights(true)
                mChannel.setShowBadge(true)
                // VISIBILITY_SECRET keeps the notification off the secure lock screen entirely.
                mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                notifManager.createNotificationChannel(mChannel)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = notificationBuilder.setChannelId(channelId)
            }
        }

        // On API 26+ the channel decides the sound, and a low-importance channel plays none. This
        // builder sound only takes effect on older versions.
        notificationBuilder =
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // notify posts the notification under notificationId and also returns it to the caller.
        val notification = notificationBuilder.build()

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)

        return notification


    }

    /**
     * Same flow as createOrUpdateForegroundNotification, but the notification is dismissible and
     * not auto-cancelled, and a tap opens the activity with its parent stack.
     */
    @Synchronized
    fun createOrUpdateNotification(context: Context,
                                    notificationId: Int,
                                    channelId: String,
                                    channelName: String,
                                    title: String,
                                    message: String,
                                    iconId: Int,
                                    intent: Intent? = null) : Notification {

        val largeIcon = try {
            BitmapFactory.decodeResource(context.resources, iconId)?.let { iconBitmap ->
                Bitmap.createScaledBitmap(iconBitmap, 128, 128, false)
            }
        } catch (t: Throwable) {
            null
        }

        var notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_tracking_sdk_status_bar)


        if(largeIcon != null){
            notificationBuilder = notificationBuilder.setLargeIcon(largeIcon)
        }

        // The same ContextUtils flags are used here as for the foreground notification's intent.
        val pendingIntentFlags = ContextUtils.pendingIntentMutableFlags
        if(intent != null){
            // TaskStackBuilder adds the parent activities declared for the intent's component, so
            // Back from the opened activity goes to its parent rather than leaving the app.
            val resultPendingIntent = TaskStackBuilder.create(context).run {
                addNextIntentWithParentStack(intent)
                getPendingIntent(0, pendingIntentFlags)
            }

            notificationBuilder = notificationBuilder.setContentIntent(resultPendingIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // These attributes are used only for the channel sound below.
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            // Every setting below applies only when the channel is first created. Later calls with
            // the same channelId cannot change the sound, vibration or importance.
            if(notifManager.getNotificationChannel(channelId) == null){
                val mChannel = NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH)

                mChannel.enableLights(true)
                mChannel.setShowBadge(true)
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                mChannel.enableVibration(true)
                mChannel.setBypassDnd(true)
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                // The pattern is read as alternating off and on times in milliseconds: wait 200
                // ms, then vibrate 200 ms.
                mChannel.vibrationPattern = longArrayOf(200, 200)
                notifManager.createNotificationChannel(mChannel)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = notificationBuilder.setChannelId(channelId)
            }
        }

        notificationBuilder =
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        val notification = notificationBuilder.build()

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)

        return notification
    }

    /**
     * Removes the notification posted under notificationId by either builder. Nothing happens if
     * none is showing.
     */
    fun cancelNotification(context: Context, notificationId: Int){
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
    }

}
