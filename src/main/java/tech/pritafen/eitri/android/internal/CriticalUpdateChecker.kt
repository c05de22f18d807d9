package tech.pritafen.eitri.android.internal

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import tech.pritafen.eitri.android.service.EitriAppApiService
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.utils.JsonUtils

/**
 * Task: when a critical update is required (new `requiredUpdatedAt` later than the held
 * `updatedAt`), notifies the registered listener.
 */
internal class CriticalUpdateChecker(
    private val service: EitriAppApiService,
) {
    /**
     * Compares a freshly fetched configuration with the one the machine holds, and notifies the
     * registered listener when the new one requires a newer host.
     */
    fun checkCriticalUpdate(current: ConfigureEitriEnvironmentResponse?, nextConfig: String?) {
        notifyCriticalUpdate(service, current, nextConfig)
    }

    private fun notifyCriticalUpdate(
        service: EitriAppApiService,
        currentServerResponse: ConfigureEitriEnvironmentResponse?,
        nextConfig: String?,
    ) {
        // Malformed JSON or unparsable dates are logged here rather than thrown to whoever invokes
        // the callback.
        try {
            val nextServerResponse = nextConfig?.let {
                JsonUtils.baseGson.fromJson(it, ConfigureEitriEnvironmentResponse::class.java)
            }
            // No cached config means nothing to compare against, so no notification.
            if (currentServerResponse == null) return

            val updatedAt = currentServerResponse.updatedAt
            if (updatedAt == null || nextServerResponse == null) return

            val requiredUpdatedAt = nextServerResponse.requiredUpdatedAt ?: return
            // Built per call; the literal Z means the text is read as UTC with millisecond
            // precision.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            val updatedAtDate = sdf.parse(updatedAt) ?: return
            val requiredUpdatedAtDate = sdf.parse(requiredUpdatedAt) ?: return

            // Equal timestamps do not count; only a strictly later requiredUpdatedAt triggers.
            if (!requiredUpdatedAtDate.after(updatedAtDate)) return

            val listener = service.superApp.onCriticalUpdateRequired ?: return
            // Kept separate so listener failures log under their own message.
            try {
                listener()
            } catch (e: Exception) {
                Log.e("SuperApp", "notifyOnCriticalUpdateRequiredListener.error", e)
            }
        } catch (e: Exception) {
            Log.e("EitriAppApiService", "checkForCriticalUpdateNotification.error", e)
        }
    }
}
