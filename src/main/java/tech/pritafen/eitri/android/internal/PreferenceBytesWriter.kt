/*
 * Stores one byte array under a fixed DataStore key inside a preferences edit, replacing any
 * earlier value.
 */
package tech.pritafen.eitri.android.internal

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class PreferenceBytesWriter(
    private val key: Preferences.Key<ByteArray>,
    private val value: ByteArray
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[key] = value
    }
}
