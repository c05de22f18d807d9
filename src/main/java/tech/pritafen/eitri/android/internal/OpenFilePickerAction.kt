package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput

internal class OpenFilePickerAction(
    private val fileHost: MimeTypeResolver,
    private val input: OpenFilePickerInput,
    private val activityHost: ActivityHost,
) {

    suspend fun pickFile(): Any? = suspendCancellableCoroutine { continuation ->
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The wildcard type is needed for EXTRA_MIME_TYPES to take effect. The real filter
            // comes from the extension list.
            type = "*/*"
            val mimeTypes = MimeTypeResolver.mimeTypesFromExtensions(input.fileExtension)
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // The picker's result is delivered to the registered continuation, not returned from
            // here.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection)
        }
        // The picker is only started when the continuation could be registered for the result
        if (activityHost.filePickerCallback.register(continuation)) {
            (activityHost as Activity).startActivityForResult(intent, 2019)
        }
    }
}
