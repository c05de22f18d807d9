package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.MethodOnMemory
import tech.pritafen.eitri.android.service.model.MethodType
import tech.eitri.android.contracts.ModuleVersion

internal class ExposeMethodReference(private val machine: MachineLoader) {
    operator fun invoke(
        api: String,
        methodName: String,
        version: ModuleVersion,
        handler: (Any?, Any?) -> Any?
    ) {
        val registry: MethodRegistry = machine.methodRegistry
        val type: MethodType = MethodType.NATIVE
        val key: String = MethodRegistry.key(api, methodName)
        val existing: MethodOnMemory? = registry.methodsByKey[key]
        // Registering the same key again as NATIVE replaces the entry. Only a key already held by
        // a different method type throws "api.already.exposed".
        if (existing != null && existing.type != type) {
            throw Exception("api.already.exposed")
        }
        // Overwrites any existing entry, so the latest handler and version win.
        registry.methodsByKey[key] = MethodOnMemory(
            type,
            api,
            methodName,
            handler,
            version
        )
    }
}
