/*
 * This keeps the state of a multipart upload between resumptions and restarts the upload builder
 * when it resumes.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.UploadInputModelForMultipart

internal class MultipartUploadContinuation(val uploader: UploadRequestBuilder) {
    var label = 0
    var multipartInput: UploadInputModelForMultipart? = null
    var upload: Any? = null
    var data: Any? = null
    var parts: Any? = null
    var part: Any? = null
    var partIterator: Iterator<*>? = null
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // invokeSuspend sets the highest bit of label and keeps the other bits. It then calls
        // prepareUpload with two null arguments and returns its value.
        label = label or Int.MIN_VALUE
        return uploader.prepareUpload(null, null)
    }
}
