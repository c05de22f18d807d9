/*
 * Turns two functions into a public API. One registers method descriptors together with a listener
 * that receives each call. The other settles a pending call by its promiseId.
 */
package tech.pritafen.eitri.android

import tech.pritafen.eitri.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.eitri.android.publicModels.ExposedMethodDescriptor

class RawBridge(
    private val exposeMethodsWithRawListenerFn: (methodDescriptors: List<ExposedMethodDescriptor>, messageListener: (DynamicMethodAddressableMessage) -> Unit) -> Unit,
    private val resolveMethodExecutionFn: (promiseId: String, result: String, resolveOrReject: Boolean) -> Unit
) {

    fun exposeMethodsWithListener(
        methods: List<ExposedMethodDescriptor>,
        listener: (DynamicMethodAddressableMessage) -> Unit
    ) {
        exposeMethodsWithRawListenerFn.invoke(methods, listener)
    }

    fun resolveMethodExecution(promiseId: String, res: String) {
        // The flag is true to resolve and false to reject. Both paths go through one function and
        // pass the payload as a string.
        resolveMethodExecutionFn.invoke(promiseId, res, true)
    }

    fun rejectMethodExecution(promiseId: String, data: String) {
        resolveMethodExecutionFn.invoke(promiseId, data, false)
    }
}
