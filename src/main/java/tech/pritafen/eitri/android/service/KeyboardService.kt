/*
 * Hides the soft keyboard for whatever view has focus in the current activity, and caches the
 * InputMethodManager after first use.
 */
package tech.pritafen.eitri.android.service

import android.app.Activity
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import tech.pritafen.eitri.android.SuperApp

class KeyboardService(
    val superApp: SuperApp
) {

    private var imm: InputMethodManager? = null

    fun dismiss() {
        // A UI context that is not an Activity makes dismiss do nothing.
        val activity = superApp.getEitriMachineContext()
            .getAndroidUIContext() as? Activity
        if (activity != null) {
            if (imm == null) {
                imm = ContextCompat.getSystemService(activity, InputMethodManager::class.java)
            }
            imm?.hideSoftInputFromWindow(
                activity.currentFocus?.windowToken, 0
            )
        }
    }
}
