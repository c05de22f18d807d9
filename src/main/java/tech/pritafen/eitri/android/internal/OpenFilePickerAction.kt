/*
 * Lets the user pick files through the system document picker, suspending until the host activity
 * resumes the stored continuation with the chosen URIs.
 */
package tech.pritafen.eitri.android.internal

import android.net.Uri
import android.content.Intent
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class OpenFilePickerAction(
    private val fileHost: MimeTypeResolver,
    private val input: OpenFilePickerInput,
    private val activityHost: EitriAppBasePlayerActivity,
) {

    suspend fun pickFile(): Set<Uri> = suspendCancellableCoroutine { continuation ->
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The wildcard type admits every file, and the MIME types extra narrows the picker to
            // the types derived from the allowed extensions.
            type = "*/*"
            val mimeTypes = MimeTypeResolver.mimeTypesFromExtensions(input.fileExtension)
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection)
        }
        // The activity resumes the continuation registered here with the picked URIs.
        activityHost.documentPickerCallback = continuation
        // The picker's result comes back to the activity under this request code.
        activityHost.startActivityForResult(intent, 2019)
    }
}
