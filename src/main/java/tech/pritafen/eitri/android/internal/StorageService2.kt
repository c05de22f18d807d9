package tech.pritafen.eitri.android.internal

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.first

import java.security.GeneralSecurityException

internal class StorageService2(
    private val dataStore: DataStore<Preferences>
) {
    /**
     * Returns null when the key is absent. A GeneralSecurityException deletes the stored bytes, so
     * later reads also return null.
     */
    suspend fun getDecrypted(context: Context, key: String): String? {
        val dataKey = PreferencesKeys.byteArrayKey(key)
        val byteArray =
            dataStore.data.first().get(dataKey) ?: return null
        return try {
            CryptoHelper.instance.decrypt(byteArray, key, context)
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "Decryption failed for key=$key, removing corrupted entry", e)
            dataStore.edit { preferences -> preferences.remove(dataKey) }
            null
        }
    }

    companion object {
        private const val TAG = "StorageService"

        fun getInstance(dataStore: DataStore<Preferences>): StorageService2 {
            // Double-checked locking: after the first call, the dataStore passed to later calls is
            // ignored.
            return instance ?: synchronized(lock) {
                instance ?: StorageService2(dataStore).also { instance = it }
            }
        }

        @Volatile
        private var instance: StorageService2? = null

        private val lock = Any()
    }

    /**
     * Reads a single snapshot of the store; returns null when absent.
     */
    suspend fun getString(key: String): String? {
        val stringKey = PreferencesKeys.stringKey(key)
        val value: String? = dataStore.data.first().get(stringKey)
        return value
    }

    suspend fun removeString(key: String) {
        val stringKey = PreferencesKeys.stringKey(key)
        dataStore.edit { preferences ->
            preferences.remove(
                stringKey
            )
        }
    }

    /**
     * Lists keys of every preference type, not just strings; an empty store gives an empty array,
     * never null.
     */
    suspend fun getAllKeys(): Array<String?>? {
        val preferences = dataStore.data.first()
        val map: Map<Preferences.Key<*>, Any> = preferences.asMap()
        val keys: Set<Preferences.Key<*>> = map.keys
        return keys.map { key -> key.name }.toTypedArray<String?>()
    }
}
