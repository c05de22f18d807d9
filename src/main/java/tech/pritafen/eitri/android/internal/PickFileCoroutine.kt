/*
 * Suspends the caller until the host activity returns a pick result. It builds an ACTION_PICK
 * intent for images, narrowed by MIME types mapped from the input's extensions and allowing
 * multiple selection when asked. The continuation is stored on the host as documentPickerCallback,
 * and it resumes only when the host's result handling resumes it.
 */
package tech.pritafen.eitri.android.internal

import android.net.Uri
import android.content.Intent
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class PickFileCoroutine(
    private val owner: MimeTypeResolver,
    private val input: OpenFilePickerInput,
    private val host: EitriAppBasePlayerActivity
) {
    suspend fun pick(): Set<Uri> = suspendCancellableCoroutine { continuation ->
        val intent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*" // show only images
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                MimeTypeResolver.mimeTypesFromExtensions(input.fileExtension)
            )
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection)
        }

        // 2019 is the request code the activity result is matched on.
        host.documentPickerCallback = continuation
        host.startActivityForResult(intent, 2019)
    }
}
