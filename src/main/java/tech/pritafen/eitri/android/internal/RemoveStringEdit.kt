/*
 * Removes a single key from a mutable DataStore preferences object, for use inside an edit block.
 */
package tech.pritafen.eitri.android.internal

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class RemoveStringEdit<T>(
    private val key: Preferences.Key<T>
) {

    fun edit(
        preferences: MutablePreferences
    ) {
        preferences.remove(this.key)
    }
}
