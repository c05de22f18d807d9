/*
 * Suspends until the camera permission request is answered, with the continuation resumed outside
 * this class.
 */
package tech.pritafen.eitri.android.internal

import android.Manifest
import androidx.core.app.ActivityCompat

import kotlinx.coroutines.suspendCancellableCoroutine

internal class CameraPermissionLambda(val activity: ActivityHost) {

    suspend operator fun invoke(): Any? {
        return suspendCancellableCoroutine { continuation ->
            activity.permissions.addPendingRequest(continuation).takeIf { it }?.also {
                // Request code 100 tags this request in the permission result.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    100
                )
            }
        }
    }
}
