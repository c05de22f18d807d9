/*
 * Processes a local push broadcast on a coroutine and limits the dispatch to LocalPushCoroutine to
 * eight seconds. The notification id is read before dispatch so that its stored schedule can be
 * removed whether dispatch succeeded or failed. The pending broadcast result is finished last.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.NotificationService
import tech.pritafen.eitri.android.service.StorageService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tech.pritafen.eitri.android.receiver.LocalPushNotificationReceiver
import tech.pritafen.eitri.android.service.model.LocalPushInput
import tech.pritafen.eitri.android.utils.JsonUtils

class LocalPushReceiveCoroutine(
    private val receiver: LocalPushNotificationReceiver,
    private val intent: Intent,
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing or blank extra, a parse failure or a blank id each yield null, and a null id
        // skips the storage removal below.
        val notificationId = runCatching {
            val json = intent.getStringExtra("local_push_input")
            if (json.isNullOrBlank()) return@runCatching null
            runCatching { JsonUtils.baseGson.fromJson(json, LocalPushInput::class.java) }.getOrNull()
                ?.id?.takeIf { it.isNotBlank() }
        }.getOrNull()
        try {
            withTimeout(8_000L) { LocalPushCoroutine(receiver, intent, context).dispatch() }
        } catch (e: Throwable) {
            Log.e("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.failed", e)
        } finally {
            // The broadcast is always finished, even when processing failed or was cancelled.
            withContext(NonCancellable) {
                // The push was delivered, so its stored schedule is removed.
                notificationId?.let {
                    StorageService.shared?.removeItem("${NotificationService.SCHEDULED_NOTIFICATIONS_KEY}_$it")
                }
                // This is called after the storage removal, so the broadcast stays open until that
                // work is done.
                pendingResult.finish()
            }
        }
    }
}
