/*
 * Builds a Preferences DataStore for a given name, stored in the app's no-backup files directory.
 * Data from SharedPreferences of the same name is migrated in on first read. A corrupted file is
 * replaced with empty preferences. The store's work runs on an IO scope under a SupervisorJob, so
 * one failed child does not cancel the scope.
 */
package tech.pritafen.eitri.android.internal

import android.content.Context
import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object StorageService {
    fun handleCorruption(ex: CorruptionException): Preferences {
        Log.e("StorageService", "DataStore corruption detected, replacing with empty preferences")
        // Replacing with empty preferences means every stored value is lost after corruption, not
        // just the unreadable part.
        return PreferencesFactory.createEmpty()
    }

    fun locateDataStoreFile(context: Context, name: String): File {
        val file = dataStoreFile(context, name)
        Log.d("StorageService", "DataStore file location: ${file.absolutePath}")
        return file
    }

    fun createDataStore(context: Context, name: String): DataStore<Preferences> {
        val corruptionHandler = ReplaceFileCorruptionHandler { ex ->
            handleCorruption(ex)
        }
        val migrations = listOf(SharedPreferencesMigration(context, name))
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        return PreferenceDataStoreFactory.create(
            corruptionHandler = corruptionHandler,
            migrations = migrations,
            scope = scope,
            produceFile = { locateDataStoreFile(context, name) },
        )
    }

    fun dataStoreFile(context: Context, name: String): File {
        // For example the name "settings" gives settings.preferences_pb under noBackupFilesDir,
        // which Auto Backup skips.
        return File(context.noBackupFilesDir, "$name.preferences_pb")
    }
}
