/*
 * Stores one value under a string preference key in a mutable preferences batch, converting the
 * value with toString.
 */
package tech.pritafen.eitri.android.internal

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class PreferenceSetter(
    private val key: Preferences.Key<String>,
    private val value: Any
) {
    suspend fun write(data: MutablePreferences) {
        data[key] = value.toString()
    }
}
