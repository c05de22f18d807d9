/*
 * Holds one machine context per instance id in a shared map, creating it on first lookup.
 * checkAndRecoverState fills a missing id by replicating the main machine through the main stack
 * once its super app is configured. It then moves the context stored under the replica's generated
 * id over to the requested id, so both the map and the machine answer to that id.
 */
package tech.pritafen.eitri.android

import android.util.Log
import kotlinx.coroutines.withTimeout
import tech.pritafen.eitri.android.publicModels.EitriMachineInstanceManager
import tech.pritafen.eitri.android.views.EitriAppLoaderInput

class EitriMachineContextManager private constructor() {
    companion object {
        private val database = HashMap<String, EitriMachineContext>()
        fun getInstance(eitriMachineInstanceId: String): EitriMachineContext {
            // Lookup never returns null: a missing id gets a fresh, empty context that later calls
            // reuse.
            return database[eitriMachineInstanceId] ?: run {
                Log.d("recoverState", "EitriMachineContext.createNewContext ($eitriMachineInstanceId)")
                EitriMachineContext(eitriMachineInstanceId).also {
                    database[eitriMachineInstanceId] = it
                }
            }
        }

        fun getOptionalInstance(eitriMachineInstanceId: String): EitriMachineContext? {
            return database[eitriMachineInstanceId]
        }

        fun removeInstance(eitriMachineInstanceId: String) {
            println("EitriMachineContext.removeInstance ($eitriMachineInstanceId)")
            database.remove(eitriMachineInstanceId)
        }

        suspend fun checkAndRecoverState(eitriMachineInstanceId: String, eitriAppLoaderInput: EitriAppLoaderInput) {
            try {
                val currentInstance = database[eitriMachineInstanceId]
                // An id already present needs no recovery, even one that getInstance created
                // empty.
                if (currentInstance != null) return
                val mainStack = EitriMachineInstanceManager.context?.mainStack
                val mainEitriMachine = EitriMachineInstanceManager.context?.mainMachine
                if (mainStack == null || mainEitriMachine == null) {
                    Log.e("recoverState", "EitriMachineInstanceManager.unavailable.to.restore")
                    return
                }
                Log.i("recoverState", "checkAndRecoveryState.restoring ($eitriMachineInstanceId)")
                // Waits at most 5000 ms; on timeout the thrown cancellation exception is caught
                // below and no replica is made.
                withTimeout(5000) {
                    mainEitriMachine.superApp.configured.await()
                }
                // Re-key the replica's generated context under the requested instance id
                val newEitriMachine = mainStack.createReplicaFrom(mainEitriMachine, eitriMachineInstanceId)
                val newInstanceId = newEitriMachine.superApp.EITRI_MACHINE_INSTANCE_ID
                // Without a context under the generated id nothing is re-keyed, and the replica
                // keeps its own id.
                val newInstance = database[newInstanceId] ?: return
                database[eitriMachineInstanceId] = newInstance
                // The moved context answers to the requested id too, so lookups by the visible
                // player's context id find the recovered machine.
                newInstance.instanceId = eitriMachineInstanceId
                // Removal comes after the copy, so the context is always reachable; e.g. generated
                // id X and requested id Y end with only Y mapped.
                database.remove(newInstanceId)
                // The machine's own id is updated as well, matching the map key and the context's
                // instanceId.
                newEitriMachine.superApp.EITRI_MACHINE_INSTANCE_ID = eitriMachineInstanceId
                newEitriMachine.superApp.superAppContext?.currentEitriAppContext = eitriAppLoaderInput.eitriAppContext
            } catch (e: Exception) {
                Log.e("recoverState", "checkAndRecoveryState.error ($eitriMachineInstanceId)", e)
            }
        }
    }
}
