/*
 * Removes one preferences key from a MutablePreferences when invoked, discarding whatever value it
 * held.
 */
package tech.pritafen.eitri.android.internal

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class RemoveCorruptedEdit<T>(private val key: Preferences.Key<T>) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(key)
    }

}
