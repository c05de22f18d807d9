/*
 * Stores string key-value pairs, and reads encrypted byte-array entries, through a Preferences
 * DataStore kept in the app's no-backup files directory. Before building a store, the companion
 * moves any file from the default DataStore location into the no-backup path. It then creates the
 * store with a SharedPreferences migration of the same name and a handler that swaps a corrupted
 * file for empty preferences. createDefaultStorageService caches one instance for a fixed
 * collection name in shared, while createStorageService builds a new store on every call. Instance
 * methods either read one snapshot with first() or write through edit.
 */
package tech.pritafen.eitri.android.service

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.GeneralSecurityException
import tech.pritafen.eitri.android.internal.StorageCipher
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first

class StorageService(val dataStore: DataStore<Preferences>) {

    companion object {
        /**
         * Null until createDefaultStorageService first runs, then holds the instance for the
         * default collection.
         */
        var shared: StorageService? = null

        fun createDefaultStorageService(context: Context): StorageService {
            // Later calls return the cached instance and ignore the Context they are given.
            if (shared != null) {
                return shared!!
            }
            val storageService = StorageService(createDataStore(context, "eitri"))
            shared = storageService
            return storageService
        }

        fun createStorageService(context: Context, collectionName: String) =
            StorageService(createDataStore(context, collectionName))

        private fun createDataStore(
            context: Context,
            collectionName: String
        ): DataStore<Preferences> {
            // Runs before the factory so that the file returned by produceFile already holds the
            // moved data when the store first reads it.
            migrateDataStoreFromPublicToPrivate(context, collectionName)
            // The SharedPreferencesMigration imports entries from the SharedPreferences file named
            // collectionName on first access. A corrupted file is replaced by empty preferences,
            // so its contents are lost.
            return PreferenceDataStoreFactory.create(

                corruptionHandler = ReplaceFileCorruptionHandler(
                    produceNewData = { emptyPreferences() }
                ),

                migrations = listOf(
                    SharedPreferencesMigration(
                        context,
                        collectionName
                    )
                ),

                scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
                produceFile = { getDataStoreFileLocation(context, collectionName) }
            )
        }

        // Private file path, not included in app backups
        fun getDataStoreFileLocation(context: Context, collectionName: String): File {
            // For collection "eitri" this gives noBackupFilesDir/eitri.preferences_pb.
            return File(context.noBackupFilesDir, "$collectionName.preferences_pb")
        }

        // Moves an existing data store file from the default location to the no-backup location,
        // unless the no-backup file already exists.
        private fun migrateDataStoreFromPublicToPrivate(context: Context, collectionName: String) {
            try {
                // Private storage
                val privateDataStoreFile: File = getDataStoreFileLocation(context, collectionName)
                if (privateDataStoreFile.exists()) {
                    // Migration is done in previous app launch
                    return
                }

                // Public storage(compatible with previous version).
                val publicDataStoreFile: File = context.preferencesDataStoreFile(collectionName)
                if (publicDataStoreFile.exists()) {
                    // Migrate data from public location(lower version)
                    Log.i(
                        "StorageService",
                        "Migrating data store file from $publicDataStoreFile to $privateDataStoreFile"
                    )
                    // Copying before deleting keeps the original file if the copy throws.
                    publicDataStoreFile.copyTo(privateDataStoreFile, overwrite = true)
                    publicDataStoreFile.delete()
                    Log.i("StorageService", "Data migration done!")
                }
            } catch (e: Exception) {
                // Failures are only logged, and createDataStore still builds the store at the
                // private path.
                Log.i("StorageService", "Data migration failed - ${e.message}")
            }
        }
    }

    /**
     * Stores value.toString(), so every value reads back as a String; setItem("n", 5) stores "5".
     */
    suspend fun setItem(key: String, value: Any) {
        val dataStoreKey = stringPreferencesKey(key)
        dataStore.edit { preferences ->
            preferences[dataStoreKey] = value.toString()
        }
    }

    /**
     * Takes a single snapshot instead of observing changes; returns null when the key is absent.
     */
    suspend fun getItem(key: String): String? {
        val dataStoreKey = stringPreferencesKey(key)
        val preferences = dataStore.data.first()
        return preferences[dataStoreKey]
    }

    /**
     * The cast applies to the stored String, so it succeeds only when T is String or a supertype
     * of it. For T = Int, a stored "5" throws an Exception whose message names Int. An absent key
     * returns null.
     */
    suspend inline fun <reified T> getItemAs(key: String): T? {
        val value = getItem(key)
        if (value != null) {
            val valueAs = value as? T
            return valueAs ?: throw Exception("failed.typecasting.to.${T::class.simpleName}")
        }
        return null
    }

    suspend fun removeItem(key: String) {
        val dataStoreKey = stringPreferencesKey(key)
        dataStore.edit { preferences ->
            preferences.remove(dataStoreKey)
        }
    }

    /**
     * Returns the names of every key in the snapshot, including byte-array entries read by
     * getDecrypted.
     */
    suspend fun keys(): Array<String> {
        val preferences = dataStore.data.first()
        return preferences.asMap().keys.map { it.name }.toTypedArray()
    }

    /**
     * Reads a byte-array entry and decrypts it with StorageCipher, passing the key name and
     * context. On a GeneralSecurityException the entry is removed and null is returned, so later
     * calls treat it as absent. Other exceptions propagate.
     */
    suspend fun getDecrypted(context: Context, key: String): String? {
        val dataKey = byteArrayPreferencesKey(key)
        val byteArray =
            dataStore.data.first().get(dataKey) ?: return null
        return try {
            StorageCipher.INSTANCE.decrypt(byteArray, key, context)
        } catch (e: GeneralSecurityException) {
            Log.e("StorageService", "Decryption failed for key=$key, removing corrupted entry", e)
            dataStore.edit { preferences -> preferences.remove(dataKey) }
            null
        }
    }

    /**
     * Removes every entry in this store, string and byte-array alike.
     */
    suspend fun clear() {
        dataStore.edit {
            it.clear()
        }
    }
}
