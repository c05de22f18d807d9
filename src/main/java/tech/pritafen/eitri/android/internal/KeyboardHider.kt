/*
 * Hides the soft keyboard for the activity of the SuperApp instance held by the holder, and throws
 * when the holder's reference yields null.
 */
package tech.pritafen.eitri.android.internal

import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

class KeyboardHider(
    private val holder: InputMethodHolder
) {
    fun hide() {
        val superApp = holder.superAppRef.get()
            ?: throw Exception("SuperApp.instance.disposed")

        val activity = MachineRegistry.machineManager.getOrCreateContext(superApp.instanceId).activity()

        // The InputMethodManager is looked up once and cached on the holder, so later calls reuse
        // it.
        if (holder.inputMethodManager == null) {
            holder.inputMethodManager = ContextCompat.getSystemService(activity, InputMethodManager::class.java)
        }

        // With no focused view the window token is null, and that null is passed on unchanged.
        holder.inputMethodManager?.let { inputMethodManager ->
            val view = activity.currentFocus.let { currentFocus ->
                currentFocus?.windowToken
            }
            inputMethodManager.hideSoftInputFromWindow(view, 0)
        }
    }
}
