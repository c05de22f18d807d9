/*
 * Deletes the cache file that InputCache.getCacheFile resolves for one cache key and logs the
 * outcome under the "recoverState" tag. A failure is logged and not passed to the caller.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context
import android.util.Log

internal class CacheRemoveLambda(private val context: Context, private val cacheKey: String) {
    suspend operator fun invoke() {
        try {
            // File.delete returns false instead of throwing when nothing was removed, so
            // deleted=false is logged as an ordinary outcome.
            val deleted: Boolean = InputCache.getCacheFile(context, cacheKey).delete()
            Log.d(
                "recoverState",
                "EitriAppLoaderInputCache.remove.diskDelete ($cacheKey) deleted=$deleted"
            )
        } catch (error: Exception) {
            Log.w(
                "recoverState",
                "EitriAppLoaderInputCache.remove.diskDeleteFailed ($cacheKey)",
                error
            )
        }
    }
}
