/*
 * Serializes one EitriAppLoaderInput to JSON with the shared Gson instance and writes it as text
 * to the cache file that InputCache resolves for the key, logging the JSON length on success.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context
import android.util.Log
import tech.pritafen.eitri.android.utils.JsonUtils

internal class CacheStateDiskWriter (
    private val state: EitriAppLoaderInput, 
    private val context: Context,
    private val key: String
) {
    fun write() {
        // Any Exception from serialization, from file lookup or from the write is logged as a
        // warning and swallowed, so a failed disk write never reaches the caller.
        try {
            val json = JsonUtils.baseGson.toJson(state)
            val cacheFile = InputCache.getCacheFile(context, key)
            cacheFile.writeText(json)
            Log.d(
                "recoverState",
                "EitriAppLoaderInputCache.put.diskWriteOk ($key) jsonSize=${json.length}"
            )
        } catch (diskErr: Exception) {
            Log.w(
                "recoverState",
                "EitriAppLoaderInputCache.put.diskWriteFailed ($key)",
                diskErr
            )
        }
    }
}
