/*
 * Serves a string value per key from an in-memory map, falling back to JSON persisted in storage.
 * When nothing usable is stored and a refresh function exists, it refreshes inline and returns
 * that result. Otherwise it returns the cached value at once and, if the value is past its ttl or
 * is being read for the first time this session, starts one background refresh per key. Refreshes
 * write memory first, then persist through DataStore, then fire onCacheWritten.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import tech.pritafen.eitri.android.service.CacheEntry
import tech.pritafen.eitri.android.utils.JsonUtils

class CacheService(private val storage: PreferencesStore) {

  private var initialized = true

  companion object {

    @Volatile
    private var instance: CacheService? = null

    private val lock = Any()
  }

  // In-memory cache map
  private val memoryCache = ConcurrentHashMap<String, CacheEntry?>()

  // Track keys initialized during this app session
  private val initializedKeys =
    Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

  // Track keys currently being refreshed to prevent multiple calls
  private val inFlight = ConcurrentHashMap<String, Deferred<*>>()

  /**
   * Retrieves an item from cache, using memory, persistent storage, or refreshing as needed.
   */
  suspend fun getItem(
    key: String,
    ttl: Duration,
    refreshFn: RefreshFunction?
  ): String? {
    val reqId = java.util.UUID.randomUUID().toString()
    Log.d("CacheService", "$reqId: cacheService.getItem.start $key")

    // Step 1: Try to load from memory
    var cacheHolder = memoryCache[key]
    if (cacheHolder == null) {
      val jsonString = storage.getString(key)
      val cache = JsonUtils.baseGson.fromJson(jsonString, CacheEntry::class.java)

      // A stored entry with timestamp 0 or below counts as missing, so this path refreshes inline
      // instead of serving it.
      if ((cache == null || cache.timestamp < 1) && refreshFn != null) { // forces the logic to resolve only once
        Log.d("CacheService", "$reqId: no valid cache found. Fetching sync...")

        val refreshResult = refreshFn.invoke(null) // syncronous
        val content = refreshResult?.newContent
        if (refreshResult != null && content != null) {
          val entry = CacheEntry(content, System.currentTimeMillis())
          memoryCache[key] = entry
          val json = JsonUtils.baseGson.toJson(entry)
          storage.dataStore.edit { prefs ->
            prefs[stringPreferencesKey(key)] = json
          }
          refreshResult.onCacheWritten?.invoke()
        }
        Log.d("CacheService", "$reqId: refresh sync SUCCESS.")
        // Marking the key here stops the next read in this session from triggering another refresh
        // on first use.
        initializedKeys.add(key)
        return content
      }
      if (cache != null) {
        Log.d("CacheService", "$reqId: recovering key from disk")
        cacheHolder = cache
        memoryCache[key] = cacheHolder
      }
    }

    // With no entry, the timestamp falls back to 0, so the age is huge and the entry counts as
    // expired. Example: with a ttl of 5 minutes and an entry written 10 minutes ago, the age is
    // 600000 ms, which exceeds 300000 ms.
    val timestamp = cacheHolder?.timestamp ?: 0L
    val age = (System.currentTimeMillis() - timestamp).milliseconds
    val expired = age > ttl
    // add returns true only for the first caller of a key in this session, so a fresh entry still
    // refreshes once after launch.
    val expireOnInit = initialized && initializedKeys.add(key)

    if (expired || expireOnInit) {
      if (null != refreshFn) {
        Log.d(
          "CacheService",
          "$reqId: $key: expired($expired) expireOnInit($expireOnInit) refreshing async / fn ($refreshFn) ..."
        )
        // This check is only a fast path; two callers can both see null here, and putIfAbsent
        // below decides which one runs.
        val deferred = inFlight[key]
        if (deferred == null) {
          val newDeferred = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.LAZY) {
            try {
              val refreshResult = refreshFn(null) // async call
              val content = refreshResult?.newContent

              if (refreshResult != null && content != null) {
                val entry = CacheEntry(content, System.currentTimeMillis())
                memoryCache[key] = entry

                val json = JsonUtils.baseGson.toJson(entry)
                storage.dataStore.edit { prefs ->
                  prefs[stringPreferencesKey(key)] = json
                }
                refreshResult.onCacheWritten?.invoke()
              }
            } catch (e: Exception) {
              // On failure, the disk copy is reloaded into memory with a new timestamp, so the
              // next read does not retry at once.
              Log.e("CacheService", "$reqId: refresh async ERROR for key $key: ${e.message}")
              // recover from disk if exists
              val jsonString = storage.getString(key)
              val fallback = JsonUtils.baseGson.fromJson(jsonString, CacheEntry::class.java)?.value
              if (fallback != null) {
                Log.d("CacheService", "$reqId: recovering key from disk after failure.")
                val entry = CacheEntry(fallback, System.currentTimeMillis())
                memoryCache[key] = entry.copy(timestamp = System.currentTimeMillis())
              }
            } finally {
              // remove from in-flight map
              inFlight.remove(key)
            }
          }
          // Started only once registered, so its own removal cannot come first, and only by the
          // caller whose registration won.
          if (inFlight.putIfAbsent(key, newDeferred) == null) newDeferred.start() else newDeferred.cancel()
        } else {
          Log.d("CacheService", "$reqId: refresh already in flight, skipping...")
        }
      } else {
        Log.d("CacheService", "$reqId: no refreshFn found, skipping async refresh.")
      }
    }

    Log.d(
      "CacheService",
      "$reqId: returning from cache, timestamp = ${cacheHolder?.timestamp}"
    )

    // May return a stale value while the background refresh runs, or null if neither memory nor
    // disk had the key.
    return cacheHolder?.value
  }

}
