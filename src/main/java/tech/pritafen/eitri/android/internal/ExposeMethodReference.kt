package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.pritafen.eitri.android.service.model.MethodType
import tech.eitri.android.contracts.ModuleVersion

internal class ExposeMethodReference(private val machine: SuperApp) :
    (String, String, ModuleVersion?, suspend (SharedMethodParams) -> Any?) -> Unit {
    override operator fun invoke(
        api: String,
        methodName: String,
        version: ModuleVersion?,
        handler: suspend (SharedMethodParams) -> Any?
    ) {
        // Registering the same key again as NATIVE replaces the entry, so the latest handler and
        // version win. Only a key already held by a different method type throws
        // "api.already.exposed".
        machine.dynamicMethodService.addToExposedMethodsList(MethodType.NATIVE, api, methodName, handler, version)
    }
}
