/*
 * This opens the requested file through the host's store, passing the file name and shared flag,
 * and returns the result.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.OpenFileInput

internal class OpenFileCoroutine(
    private val host: FileService,
    private val request: OpenFileInput,
) {
    suspend operator fun invoke(): Any? {
        return host.store.open(request.fileName, request.shared)
    }
}
