/*
 * Opens the system app-details settings screen for this package, using a Context found through
 * ContextProvider by the weakly held activity's instanceId.
 */
package tech.pritafen.eitri.android.internal

import android.content.Intent
import android.net.Uri
import android.provider.Settings

class OpenAppSettingsCoroutine(private val owner: WeakAppHolder) {

    suspend fun openAppSettings() {
        val activity = owner.getWeakActivity().get()
        if (activity != null) {
            val ctx = ContextProvider.getOrCreateContext(activity.instanceId).getContext()

            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", ctx.packageName, null)
            }
            ctx.startActivity(intent)
        } else {
            // Reached once the weak reference is cleared.
            throw Exception("SuperApp.instance.disposed")
        }
    }
}
