/*
 * Runs the local-push receiver's work for a broadcast action inside a five-second timeout, then
 * finishes the broadcast's PendingResult. The fire action runs handleFire, boot-completed and
 * package-replaced run reschedule, and the cancel action or any other action does nothing.
 */
package tech.pritafen.eitri.android.internal

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.withTimeout

internal class ReceiverCleanupCoroutine(
    private val pendingResult: android.content.BroadcastReceiver.PendingResult,
    private val action: String,
    private val receiver: tech.pritafen.eitri.android.receiver.LocalPushNotificationReceiver
) {
    /**
     * Returns Unit on success; on a timeout or any other throwable it logs and returns Log.e's
     * int, hence the Any result type.
     */
    suspend operator fun invoke(): Any {
        return try {
            withTimeout(5_000) {
                when (action) {
                    tech.pritafen.eitri.android.notifications.LocalPushConstants.ACTION_LOCALPUSH_FIRE -> {
                        receiver.handleFire()
                    }
                    Intent.ACTION_BOOT_COMPLETED,
                    Intent.ACTION_MY_PACKAGE_REPLACED -> {
                        receiver.reschedule()
                    }
                    tech.pritafen.eitri.android.notifications.LocalPushConstants.ACTION_LOCALPUSH_CANCEL -> {
                    }
                }
            }
            Unit
        } catch (e: Throwable) {
            Log.e("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.cleanupFailed", e)
        } finally {
            // Runs on every path, so the broadcast is reported done even after a failure or
            // timeout.
            pendingResult.finish()
        }
    }
}
