/*
 * Asks for runtime permissions through the host's launcher, suspending until the registered
 * request is resumed.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun ActivityHost.requestPermissions(permissions: List<String>) = suspendCancellableCoroutine { continuation ->
    if (permissionRequest.tryRegister(continuation)) {
        try {
            permissionRequestLauncher.launch(permissions.toTypedArray())
        } catch (e: Exception) {
            // A launch exception is passed to permissionRequest.fail instead of being thrown from
            // the coroutine block.
            permissionRequest.fail(e)
        }
    }
}
