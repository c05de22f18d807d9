/*
 * Turns a broadcast Intent into a system notification that opens a deeplink when tapped. dispatch
 * reads the JSON under "local_push_input" into a LocalPushInput. It logs and returns if the
 * payload is missing, malformed, empty or incomplete, so only inputs with id, title, message and
 * deeplink all set are posted. It sets up the default channel before building and posting the
 * notification.
 */
package tech.pritafen.eitri.android.internal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import tech.pritafen.eitri.android.receiver.LocalPushNotificationReceiver
import tech.pritafen.eitri.android.service.model.LocalPushInput
import tech.pritafen.eitri.android.utils.JsonUtils

internal class LocalPushCoroutine(
    private val receiver: LocalPushNotificationReceiver,
    private val intent: Intent,
    private val context: Context
) {
    fun dispatch() {
        val payload = intent.getStringExtra("local_push_input")
        if (payload.isNullOrBlank()) {
            Log.w("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.missingPayload")
            return
        }

        // Any parse error, including a Throwable, becomes null here.
        val input = try {
            JsonUtils.baseGson.fromJson(payload, LocalPushInput::class.java)
        } catch (e: Throwable) {
            Log.w("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.malformedPayload", e)
            null
        }
        // Gson returns null for JSON such as a literal null, which is logged apart from malformed
        // input.
        if (input == null) {
            Log.w("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.emptyPayload")
            return
        }

        val localPushInput = if (input.id == null || input.title == null || input.message == null || input.deeplink == null) {
            Log.w("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.incompletePayload")
            null
        } else {
            input
        }
        if (localPushInput == null) {
            return
        }

        // From Android 8 a notification on a channel that does not exist is not shown, so channel
        // setup runs before posting.
        NotificationChannelHelper.createDefaultNotificationChannel(context)

        // The id hash is both the notification id and the PendingIntent request code, so a repeat
        // id replaces the shown notification and, through FLAG_UPDATE_CURRENT, its tap intent.
        val nid = localPushInput.id.hashCode()
        val deeplinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(localPushInput.deeplink))

        // FLAG_IMMUTABLE is required for apps targeting Android 12 and above.
        val pendingIntent = PendingIntent.getActivity(
            context,
            nid,
            deeplinkIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, "default_local_push_channel_id")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(localPushInput.title)
            .setContentText(localPushInput.message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(context)
        val notification = builder.build()

        notificationManager.notify(nid, notification)
    }
}
