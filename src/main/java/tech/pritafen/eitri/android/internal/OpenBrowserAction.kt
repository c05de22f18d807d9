/*
 * Opens a URL from the super app's current player activity, either in a Custom Tab or through an
 * ACTION_VIEW intent.
 */
package tech.pritafen.eitri.android.internal

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import tech.pritafen.eitri.android.service.SuperAppService
import tech.pritafen.eitri.android.service.model.OpenBrowserInput

internal class OpenBrowserAction(
    private val service: SuperAppService,
    private val input: OpenBrowserInput,
    private val url: String
) {
    suspend fun open() {
        val superApp = service.getSuperApp()
        val currentActivity = superApp.getEitriMachineContext().currentPlayerActivity
        if (currentActivity != null) {
            // Only an explicit true picks the Custom Tab, while false or null falls through to the
            // view intent.
            if (input.inApp == true) {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(currentActivity, Uri.parse(url))
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                currentActivity.startActivity(intent)
            }
        } else {
            // Without a current activity there is nothing to launch from, so the call fails with
            // this error key.
            throw Exception("android.ui.context.not.found")
        }
    }
}
