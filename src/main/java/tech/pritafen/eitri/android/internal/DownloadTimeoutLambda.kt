/*
 * Runs DownloadFile for one input and target file under a time limit, which resolveTimeout derives
 * from the input's optional HTTP timeout (null when no config is set).
 */
package tech.pritafen.eitri.android.internal

import java.io.File

import kotlinx.coroutines.withTimeout

import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.DownloadInput

// kotlin.coroutines.jvm.internal.SuspendLambda<kotlinx.coroutines.CoroutineScope,kotlin.Unit>
internal class DownloadTimeoutLambda(
    val downloadServiceOwner: HttpService,
    val downloadInput: DownloadInput,
    val appFile: File
) {
    suspend operator fun invoke() {
        val timeout: Long = downloadServiceOwner.resolveTimeout(downloadInput.httpConfig?.timeout)
        // If the download runs past timeout milliseconds, withTimeout cancels it and throws
        // TimeoutCancellationException.
        withTimeout(timeout) {
            DownloadFile(
                downloadServiceOwner,
                downloadInput,
                appFile
            ).invoke()
        }
    }
}
