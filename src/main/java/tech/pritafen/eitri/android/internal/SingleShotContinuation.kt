/*
 * Holds at most one suspended caller's continuation and completes it once, by value, exception or
 * cancellation; register stores a new waiter, and resume, resumeWithException and cancel each
 * clear the slot before acting, so later calls find nothing. Errors thrown while completing are
 * logged, not propagated.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import tech.pritafen.eitri.android.service.model.SuperAppServiceError

internal class SingleShotContinuation {
    private var continuation: CancellableContinuation<Any?>? = null

    // Only one pending continuation is kept; a second one is failed right away.
    @Suppress("TooGenericExceptionCaught")
    fun register(continuation: CancellableContinuation<Any?>): Boolean {
        val existing = this.continuation
        // A finished or cancelled earlier continuation does not block; it is simply replaced.
        if (existing != null && existing.isActive) {
            try {
                continuation.resumeWithException(
                    SuperAppServiceError("resource.is.already.in.use")
                )
            } catch (e: Exception) {
                Log.e(TAG, "singleShotContinuation.error", e)
            }
            // False tells the caller its continuation was already failed.
            return false
        }

        this.continuation = continuation
        return true
    }

    @Suppress("TooGenericExceptionCaught")
    fun resume(value: Any?) {
        // Taking and clearing the slot first makes a second completion call a no-op; an inactive
        // continuation is dropped without being resumed.
        val current = continuation.also { continuation = null }?.takeIf { it.isActive }
        try {
            current?.resume(value) {}
        } catch (e: Exception) {
            Log.e(TAG, "singleShotContinuation.error", e)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun resumeWithException(exception: Exception) {
        val current = continuation.also { continuation = null }?.takeIf { it.isActive }
        try {
            current?.resumeWithException(exception)
        } catch (e: Exception) {
            Log.e(TAG, "singleShotContinuation.error", e)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun cancel() {
        val current = continuation.also { continuation = null }?.takeIf { it.isActive }
        try {
            current?.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "singleShotContinuation.error", e)
        }
    }

    private companion object {
        const val TAG = "SingleShotContinuation"
    }
}
