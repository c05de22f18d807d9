/*
 * Wraps the host's retry call as a no-argument function usable as a callback.
 */
package tech.pritafen.eitri.android.internal

// Bound reference to CloseFunctionHost.retryFunction
internal class RetryFunctionReference(
    private val receiver: CloseFunctionHost
) : Function0<Unit> {
    override operator fun invoke() {
        receiver.retryFunction()
    }
}
