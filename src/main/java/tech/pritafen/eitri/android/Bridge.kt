/*
 * Wraps one registration function so host code can expose suspend handlers by namespace and method
 * name. Both methods forward to it with a null module version.
 */
package tech.pritafen.eitri.android

import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.internal.ReplicaRunnerTask
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.eitri.android.contracts.ModuleVersion

class Bridge(private val exposedMethodFn: (String, String, ModuleVersion?, suspend (SharedMethodParams) -> Any?) -> Unit) {

    fun exposeMethod(
        namespace: String,
        methodName: String,
        fn: (suspend (methodParams: SharedMethodParams) -> Any)
    ) {
        exposedMethodFn.invoke(namespace, methodName, null, fn)
    }

    suspend fun exposeNativeNavigationApi(eitriMachineStack: EitriMachineStack) {
        exposedMethodFn.invoke(
            "nativeNavigation",
            "open",
            null,
            { params -> ReplicaRunnerTask(eitriMachineStack).run(params); Unit }
        )
    }
}
