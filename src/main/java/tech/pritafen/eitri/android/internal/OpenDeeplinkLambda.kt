/*
 * Opens a deeplink's URL through an ACTION_VIEW intent after the host's canOpen check passes; a
 * cleared service reference or a refused input throws instead.
 */
package tech.pritafen.eitri.android.internal

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.service.model.DeeplinkInput

internal class OpenDeeplinkLambda(
    private val host: DeeplinkChecker,
    private val input: DeeplinkInput
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val service = host.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val context = service.getEitriMachineContext().getAndroidUIContext()

        if (!host.canOpen(input)) {
            throw Exception("cannot.open")
        }

        // A null URL returns quietly, after the checks.
        val url = input.url ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // Needed when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
