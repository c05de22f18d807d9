package tech.pritafen.eitri.android.internal

import android.content.Intent
import tech.pritafen.eitri.android.service.model.ShareInput

/**
 * Suspend lambda that publishes a share intent using the
 * SuperApp context obtained from the provided holder reference.
 */
class ShareTextLambda(
    private val holder: SuperAppRef,
    private val input: ShareInput
) {
    /**
     * Launches the SuperApp share sheet for the supplied text payload.
     */
    operator fun invoke() {
        // Fails when the referenced SuperApp is no longer available.
        val superApp =
            holder.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")

        val context =
            MachineRegistry.machineManager.getOrCreateContext(superApp.instanceId).context

        // A URL, when given, is shared instead of the text.
        val url = input.url ?: input.text

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }

        // The chooser has no title and always lets the user pick the target app.
        val shareIntent = Intent.createChooser(sendIntent, null)
        context.startActivity(shareIntent)
    }
}
