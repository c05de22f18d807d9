package tech.pritafen.eitri.android.internal

import android.content.Context
import android.os.StrictMode
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriAppLoaderInput

/**
 * Two-level cache. The memory map answers first. JSON files under noBackupFilesDir outlive the
 * process and are excluded from Auto Backup.
 */
object InputCache {

    private val memCache = ConcurrentHashMap<String, EitriAppLoaderInput>()
    /**
     * With SupervisorJob, a failing disk job does not cancel the other jobs in this scope. The jobs
     * run one at a time, in the order they are launched, so a delete cannot overtake a write.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    /** Salva em cache (mem√≥ria + disco, assincronamente). */
    fun put(context: Context, key: String, input: EitriAppLoaderInput) {
        Log.d("recoverState", "EitriAppLoaderInputCache.put ($key)")
        memCache[key] = input
        // put returns before the file is written. A get in the same process is served from memory
        // in the meantime.
        ioScope.launch { writeToDisk(context, key, input) }
    }

    /** Recupera do cache (mem√≥ria, depois disco). Retorna null se n√£o encontrar. */
    fun get(context: Context, key: String): EitriAppLoaderInput? {
        val mem = memCache[key]
        if (mem != null) {
            Log.d("recoverState", "EitriAppLoaderInputCache.get.memHit ($key)")
            return mem
        }

        Log.d("recoverState", "EitriAppLoaderInputCache.get.memMiss ($key) tryingDisk")

        // Temporarily allow disk reads on this thread; the previous policy is restored below.
        val oldPolicy = StrictMode.allowThreadDiskReads()

        // The finally block restores the previous policy on every path, including the early null
        // return.
        try {
            return try {
                val file = cacheFile(context, key)
                if (!file.exists()) {
                    Log.w("recoverState", "EitriAppLoaderInputCache.get.diskMiss ($key) file=${file.absolutePath}")
                    return null
                }

                val json = file.readText()
                val parsed = JsonUtils.baseGson.fromJson(json, EitriAppLoaderInput::class.java)
                // A disk hit is promoted to memory, so later gets skip the file read.
                memCache[key] = parsed
                Log.d("recoverState", "EitriAppLoaderInputCache.get.diskHit ($key) jsonSize=${json.length}")
                parsed
            } catch (e: Exception) {
                // Unreadable or unparsable files are logged and turned into null. No exception
                // reaches the caller.
                Log.w("recoverState", "EitriAppLoaderInputCache.get.diskReadFailed ($key)", e)
                null
            }

        } finally {
            // Volta o comportamento padr√£o
            StrictMode.setThreadPolicy(oldPolicy)
        }
    }

    /** Remove um item do cache. */
    fun remove(context: Context, key: String) {
        val removed = memCache.remove(key) != null
        Log.d("recoverState", "EitriAppLoaderInputCache.remove ($key) memEntryFound=$removed")
        // The memory entry is removed at once. The file is deleted later on the IO scope.
        ioScope.launch {
            val file = cacheFile(context, key)
            if (file.exists()) file.delete()
        }
    }

    /* --- Utils internos --- */

    private fun cacheDir(context: Context): File =
        File(context.noBackupFilesDir, "eitriAppLoaderInputCache").apply {
            // The directory is created on demand, so every call path can write or read without
            // extra setup.
            if (!exists()) mkdirs()
        }

    /**
     * The key is used as the file name, for example "home" becomes "home.json".
     */
    private fun cacheFile(context: Context, key: String): File =
        File(cacheDir(context), "$key.json")

    private suspend fun writeToDisk(context: Context, key: String, input: EitriAppLoaderInput) {
        try {
            // Ensure directory
            cacheDir(context)

            val json = JsonUtils.baseGson.toJson(input)
            val file = cacheFile(context, key)
            file.writeText(json)

            Log.d("EitriAppLoaderInputCache", "Saved config for key: $key")

        } catch (e: Exception) {
            Log.e("EitriAppLoaderInputCache", "Error saving config", e)
        }
    }
}
