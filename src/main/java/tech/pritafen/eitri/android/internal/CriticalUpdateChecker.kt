package tech.pritafen.eitri.android.internal

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import tech.pritafen.eitri.android.service.CacheEntry
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.utils.JsonUtils

/**
 * Task: fetches the environment configuration and returns it together with a
 * callback that, when a critical update is required (new `requiredUpdatedAt`
 * later than the cached `updatedAt`), notifies the registered listener.
 */
internal class CriticalUpdateChecker(
    private val service: EitriAppApiService,
    private val primaryUrl: String,
    private val fallbackUrl: String,
) {
    /**
     * The fetch runs now, but the notification is deferred to the returned callback, comparing
     * against the cacheEntry given here.
     */
    suspend fun checkCriticalUpdate(cacheEntry: CacheEntry?): CacheRefreshResult {
        val nextConfig = service.fetchConfigFromServer(primaryUrl, fallbackUrl)
        return CacheRefreshResult(nextConfig) {
            notifyCriticalUpdate(service, cacheEntry, nextConfig)
        }
    }

    private fun notifyCriticalUpdate(
        service: EitriAppApiService,
        cacheEntry: CacheEntry?,
        nextConfig: String?,
    ) {
        // Malformed JSON or unparsable dates are logged here rather than thrown to whoever invokes
        // the callback.
        try {
            val currentServerResponse = cacheEntry?.value?.let {
                JsonUtils.baseGson.fromJson(it, ConfigureEitriEnvironmentResponse::class.java)
            }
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
