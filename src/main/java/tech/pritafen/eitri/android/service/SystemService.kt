/*
 * Opens the system app-details settings screen for the host package. It uses the Android UI
 * context taken from superApp's Eitri machine context and a package: URI.
 */
package tech.pritafen.eitri.android.service

import android.content.Intent
import android.net.Uri
import tech.pritafen.eitri.android.SuperApp

class SystemService(val superApp: SuperApp) {
    fun openAppSettings() {
        val context = superApp.getEitriMachineContext().getAndroidUIContext()
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        )
        val uri: Uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }
}
