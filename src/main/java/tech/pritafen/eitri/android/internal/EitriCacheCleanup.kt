/*
 * Prunes the InputCache directory by file age, logging a skip, the counts or a failure under the
 * recoverState tag.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context
import android.util.Log

class EitriCacheCleanup(private val context: Context) {

    /** Deletes cached files that were last modified more than 48 hours ago. */
    suspend fun cleanupStale() {
        try {
            val cacheDir = InputCache.getCacheDir(context)
            if (!cacheDir.exists()) {
                Log.d("recoverState", "EitriAppLoaderInputCache.cleanupStale.skipped dirAbsent")
                return
            }
            // 48 × 3,600,000 ms; the strict comparison keeps a file aged exactly 48 hours and
            // deletes one aged 49.
            val ttl = 172_800_000L
            val now = System.currentTimeMillis()
            var scanned = 0
            var removed = 0
            // A null listing counts nothing, and any exception is logged as a warning, not
            // rethrown.
            cacheDir.listFiles()?.forEach { file ->
                scanned++
                val age = now - file.lastModified()
                if (age > ttl) {
                    if (file.delete()) removed++
                }
            }
            Log.d("recoverState", "EitriAppLoaderInputCache.cleanupStale.done scanned=$scanned removed=$removed")
        } catch (e: Exception) {
            Log.w("recoverState", "EitriAppLoaderInputCache.cleanupStale.failed", e)
        }
    }
}
