package tech.pritafen.eitri.android.service

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.eitri.android.utils.JsonUtils
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A service for caching data, combining in-memory storage with persistent storage.
 *
 * Key features:
 * - Configurable expiration duration
 * - Refresh on start toggle
 * - Background refresh when items expire
 * - Singleton pattern to get default instance
 *
 * @property expireOnStart When true, the first access to each key in a session triggers
 *                         a background refresh, regardless of whether the entry has expired.
 *
 * ## Thread Safety
 * This class is **not thread-safe**. Concurrent access from multiple coroutines
 * or threads may result in undefined behavior. For cross-thread usage,
 * protect access using synchronization mechanisms like a Mutex
 */
class CacheService(
    private val storageService: StorageService,
    private var expireOnStart: Boolean = false,
) {

    companion object {
        val TAG = "CacheService"

        /**
         * Holds the first instance created; later calls to createDefaultCacheService return it and
         * ignore their arguments.
         */
        var shared: CacheService? = null

        fun createDefaultCacheService(
            storageService: StorageService,
            expireOnStart: Boolean = false
        ): CacheService =
            shared ?: CacheService(
                storageService = storageService,
                expireOnStart = expireOnStart
            ).also { shared = it }
    }

    /**
     * Keys already seen this session; HashSet.add returns true only on the first insert, which
     * drives expire-on-start.
     */
    private var initializedKeys = HashSet<String>()

    /**
     * In-memory cache storage. Background refreshes write it from an IO thread.
     */
    private var memoryDatabase = ConcurrentHashMap<String, CacheEntry>()

    /**
     * Retrieves an item from the cache by its key.
     *
     * This method attempts to retrieve the item in the following order:
     * 1. Check in-memory cache
     * 2. If not in memory, check persistent storage
     * 3. If no cache exists, refresh synchronously via refreshFn; if the entry is expired,
     *    refresh it in the background
     *
     * @param key The unique identifier for the item
     * @param maxDuration Maximum duration before cached items are considered expired (default: 5 minutes)
     * @param refreshFn Optional suspend function to refresh the value if not found or expired
     * @return The cached item value or null if not found and no refresh function provided
     */
    suspend fun getItem(
        key: String,
        maxDuration: Duration = 5.minutes,
        refreshFn: (suspend () -> String?)? = null
    ): String? {
        Log.d(TAG, "cacheService.getItem.start ${key}")

        val memoryDbItem = memoryDatabase[key]

        if (memoryDbItem == null) {
            val item = storageService.getItem(key)

            // Storage miss with a refresh function: fetch synchronously and let its exceptions
            // reach the caller. A null result stores nothing and returns null.
            if (item == null && refreshFn != null) {
                Log.d(TAG, "cacheService($key): no cache found. Fetching sync...")
                val res = executeRefresh(key, refreshFn = refreshFn)
                Log.d(TAG, "cacheService($key): refresh sync SUCCESS.")

                // Marks the key so the next access does not schedule another expire-on-start
                // refresh for a value just fetched.
                initializedKeys.add(key)
                return res
            }
        }

        // Read even on a memory hit; the JSON is only parsed when memory had no entry.
        val dskValueJson = storageService.getItem(key)
        val currMemoryDBItem = memoryDbItem
            ?: if (dskValueJson != null) {
                Log.d(TAG, "recovering key from disk ${key}")
                val fromDisk =
                    JsonUtils.baseGson.fromJson(
                        dskValueJson, CacheEntry::class.java
                    )
                memoryDatabase[key] = fromDisk
                fromDisk
            } else null
        val lastUpdatedAt =
            currMemoryDBItem?.timestamp ?: 0
        val expired = hasExpired(lastUpdatedAt, maxDuration)
        val firstInitExpired =
            (this.expireOnStart && initializedKeys.add(key))

        // The current (possibly stale or null) value is returned at once; the refresh runs later.
        // For example, with maxDuration 5 minutes, an entry written 6 minutes ago (360000 ms >
        // 300000 ms) returns its old value and refreshes in the background.
        if ((expired || firstInitExpired) && refreshFn != null) {
            // A new scope per call: the refresh outlives the caller and its failures are only
            // logged, never thrown.
            CoroutineScope(Dispatchers.IO).launch {
                Log.d(
                    TAG,
                    "${key}: expired($expired) expireOnInit($firstInitExpired) refreshing async key = (${key}) ..."
                )
                try {
                    executeRefresh(key, refreshFn)
                    Log.d(
                        TAG,
                        "${key}: refreshing async completed."
                    )
                } catch (err: Exception) {
                    Log.e(TAG, "executeRefresh.async.error", err)
                    err.printStackTrace()
                }
            }
        }

        Log.d(TAG, "returning from cache ${key}")
        return currMemoryDBItem?.value
    }

    /**
     * Stores an item in the cache.
     *
     * The item is stored in both in-memory cache and persistent storage.
     *
     * @param key The unique identifier for the item
     * @param item The value to store
     */
    suspend fun setItem(key: String, item: String) {
        val cacheEntry =
            CacheEntry(
                value = item,
                timestamp = System.currentTimeMillis()
            )
        memoryDatabase[key] = cacheEntry
        storageService.setItem(key, JsonUtils.baseGson.toJson(cacheEntry))
    }

    /**
     * Clears all items from the cache.
     *
     * This removes items from both in-memory cache and persistent storage.
     */
    suspend fun clear() {
        // initializedKeys is kept, so expire-on-start does not fire again for keys already seen.
        this.memoryDatabase = ConcurrentHashMap()
        storageService.clear()
    }

    /**
     * Determines if a cached item has expired.
     *
     * @param persistedTimestamp The timestamp when the item was cached
     * @param timeLimit The maximum age before an item is considered expired
     * @return true if the item has expired, false otherwise
     */
    private fun hasExpired(persistedTimestamp: Long, timeLimit: Duration): Boolean {
        val now = System.currentTimeMillis()
        val durationSincePersisted = (now - persistedTimestamp).toDuration(
            DurationUnit.MILLISECONDS
        )

        // Strictly greater: an entry exactly maxDuration old is still fresh.
        return durationSincePersisted > timeLimit
    }

    /**
     * Executes the refresh function to get a new value and store it in the cache.
     *
     * @param key The key for the cached item
     * @param refreshFn The function to fetch a new value if needed
     * @return The newly fetched value or null
     */
    internal suspend fun executeRefresh(key: String, refreshFn: suspend () -> String?): String? {
        val result = refreshFn()
        // A null result leaves any existing entry and its timestamp unchanged.
        if (result != null) {
            Log.d(TAG, "cacheService($key): executeRefresh: saving new value on storage...")
            setItem(key, result)
        }
        return result
    }

    fun disableExpireOnStart() {
        this.expireOnStart = false;
    }
}
