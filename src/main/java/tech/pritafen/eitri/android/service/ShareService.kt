/*
 * Opens the system share chooser with a single plain-text value taken from the share input, using
 * the current UI context from the SuperApp.
 */
package tech.pritafen.eitri.android.service

import android.content.Context
import android.content.Intent
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.ShareInput

class ShareService(val superApp: SuperApp) {
    fun share(input: ShareInput) {
        val context = superApp.getEitriMachineContext().getAndroidUIContext()

        val url = input.url
        // Prefers the URL when it is non-null and falls back to the text otherwise, so only one of
        // the two is ever shared.
        val safeInput = url?.let { url } ?: input.text

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, safeInput)
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, null)
        context.startActivity(shareIntent);
    }
}
