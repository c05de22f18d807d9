/*
 * Keeps shared methods in a map keyed by appId and namespace, and invokes them by that key. The
 * loader is held only weakly, so the registry does not keep it alive.
 */
package tech.pritafen.eitri.android.internal

import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.pritafen.eitri.android.service.model.MethodOnMemory

internal class MethodRegistry(
    loader: MachineLoader
) {

    val owner: WeakReference<MachineLoader> = WeakReference(loader)
    var callback: Function1<Throwable, Unit>? = null

    var methods: HashMap<String, MethodOnMemory> = HashMap()

    suspend fun invokeMethod(appId: String, namespace: String, argMaterial: SharedMethodParams): Any? {
        val entry = this.methods[methodKey(appId, namespace)]
        val methodReference = entry?.fn ?: throw Exception("dynamic.method.not.found[${appId}:${namespace}]")
        // The method runs on the Main dispatcher, and a Unit result becomes null, so callers get
        // null for methods that return no value.
        return withContext(Dispatchers.Main) {
            methodReference.invoke(argMaterial)
        }.takeIf { it !is Unit }
    }

    companion object {
        /**
         * For example, appId "a" with namespace "b" gives the key "a_b".
         */
        internal fun methodKey(appId: String, namespace: String): String = "${appId}_${namespace}"
    }
}
