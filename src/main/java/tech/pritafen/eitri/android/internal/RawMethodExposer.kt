/*
 * Registers a list of methods under the RAW type and routes all of them through one listener that
 * takes and returns raw strings.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.eitri.android.service.model.MethodOnMemory
import tech.pritafen.eitri.android.service.model.MethodType

/**
 * Implementation of [MethodExposer] for exposing RAW protocol methods.
 */
private class RawMethodExposer(
        private val registry: MethodRegistry,
    ) : MethodExposer {
        override fun invoke(
            methods: List<ExposedMethodDescriptor>,
            listener: (rawRequest: String) -> String,
        ) {
            // This listener is shared by every RAW method and replaces any listener set by an
            // earlier call.
            registry.rawListener = listener
            methods.forEach { descriptor ->
                val type = MethodType.RAW
                val namespace = descriptor.namespace
                val methodName = descriptor.methodName
                val key = registry.methodKey(namespace, methodName)
                val existing = registry.exposedMethods[key]
                // A key already exposed as RAW is overwritten. A key exposed with another type
                // throws, and by then the earlier descriptors in the list are already stored.
                if (existing != null && existing.type != type) {
                    throw Exception("api.already.exposed")
                }
                registry.exposedMethods[key] = MethodOnMemory(type, namespace, methodName, {}, null)
            }
        }
    }
