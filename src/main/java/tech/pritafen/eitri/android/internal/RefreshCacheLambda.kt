/*
 * Reloads one cache key through a loader. When the loader yields new content, a timestamped
 * CacheEntry is stored in memory and as JSON in the preferences DataStore under the same key. The
 * key's in-flight marker is cleared whatever the outcome.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlin.jvm.internal.Ref
import tech.pritafen.eitri.android.service.CacheEntry
import tech.pritafen.eitri.android.utils.JsonUtils

private class RefreshCacheLambda(
        private val tag: String,
        private val key: String,
        private val loader: suspend (Any?) -> CacheRefreshResult?,
        private val stateRef: Ref.ObjectRef<*>,
        private val cache: CacheService,
    ) {
        suspend fun refresh(): String? {
            try {
                Log.d("CacheService", "$tag: $key: refresh start")
                // The loader receives the value currently held in stateRef.
                val fresh = loader(stateRef.element)
                if (fresh?.newContent != null) {
                    val entry =
                        CacheEntry(
                            content = fresh.newContent,
                            savedAt = System.currentTimeMillis(),
                        )
                    // Memory is updated before the disk write, and onCacheWritten runs only after
                    // the DataStore edit returns.
                    cache.memoryCache.put(key, entry)
                    val json = JsonUtils.baseGson.toJson(entry)!!
                    val prefKey =
                        PreferencesKeys.stringKey(key)
                    cache.storage.dataStore.edit(
                        transform = PreferenceSetter(
                            key = prefKey,
                            json = json,
                        ),
                    )
                    fresh.onCacheWritten?.invoke()
                }
                // This is null when the loader returned null or gave no new content.
                return fresh?.newContent
            } finally {
                Log.d("CacheService", tag + ": $key: refresh end")
                // This runs on success, on null content and on exceptions alike, so the key is
                // never left in inFlight.
                cache.inFlight.remove(key)
            }
        }
    }
