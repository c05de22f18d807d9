/*
 * Keeps the registry of machine contexts keyed by instance id, and rebuilds a missing context from
 * the main machine. getOrCreateContext and removeInstance add and drop entries in
 * MachineRegistry.machinesById. checkAndRecover first asks shouldRecover, then waits for the main
 * machine to start and builds a replica for the id. The replica's superApp entry is then re-keyed
 * under the requested id. Recovery failures are logged and not rethrown.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log

import kotlinx.coroutines.withTimeout

import tech.pritafen.eitri.android.publicModels.EitriMachineInstanceManager

object MachineStateRecovery {

    /**
     * This returns the registered context, or creates and registers a new one, so later calls with
     * the same id get the same object.
     */
    fun getOrCreateContext(instanceId: String): MachineContext {
        val existing = MachineRegistry.machinesById[instanceId]
        if (existing == null) {
            Log.d("recoverState", "EitriMachineContext.createNewContext ($instanceId)")
            val context = MachineContext(instanceId)
            MachineRegistry.machinesById[instanceId] = context
            return context
        }
        return existing
    }

    fun removeInstance(instanceId: String) {
        println("EitriMachineContext.removeInstance ($instanceId)")
        val context = MachineRegistry.machinesById[instanceId]
        // The context's superApp is cleared before the entry is removed, so code still holding
        // this context sees no super app.
        context?.superApp = null
        MachineRegistry.machinesById.remove(instanceId)
    }

    /**
     * Recovery is needed only when the id is unknown and both the main stack and the main machine
     * exist. A registered id always gives false.
     */
    fun shouldRecover(instanceId: String): Boolean {
        val hasContext = MachineRegistry.machinesById.containsKey(instanceId)
        val hasMainStack = EitriMachineInstanceManager.context?.mainStack != null
        val hasMainMachine = EitriMachineInstanceManager.context?.mainMachine != null
        return (!hasContext && hasMainStack && hasMainMachine)
    }

    suspend fun checkAndRecover(
        machineInstanceId: String,
        input: EitriAppLoaderInput
    ) {
        // Check if state should be recovered
        if (!shouldRecover(machineInstanceId)) {
            return
        }
        try {
            val stack = EitriMachineInstanceManager.context?.mainStack
            val machine = EitriMachineInstanceManager.context?.mainMachine
            if (stack == null || machine == null) {
                Log.e("recoverState", "EitriMachineInstanceManager.unavailable.to.restore")
                return
            }

            Log.i("recoverState", "checkAndRecoveryState.restoring ($machineInstanceId)")
            // This waits up to 5000 ms for the machine to start. On a timeout the exception is
            // caught below and recovery is dropped.
            withTimeout(5000) {
                machine.awaitStart()
            }
            val recoveredContext =  stack.createReplicaFrom(
                machine,
                instanceId = machineInstanceId,
            )
            // Suppose the replica's superApp is registered under id "X". Its context moves to
            // machineInstanceId, "X" is removed, the superApp takes the new id, and it gets the
            // input's app context.
            val prevSuperApp = MachineRegistry.machinesById[recoveredContext.superApp.instanceId]
            if (prevSuperApp != null) {
                MachineRegistry.machinesById[machineInstanceId] = prevSuperApp
                MachineRegistry.machinesById.remove(recoveredContext.superApp.instanceId)
                recoveredContext.superApp.instanceId = machineInstanceId
                recoveredContext.superApp.superAppContext?.setCurrentEitriAppContext(input.appContext)
            }
        } catch (error: Exception) {
            Log.e(
                "recoverState",
                "checkAndRecoveryState.error ($machineInstanceId)",
                error,
            )
        }
    }
}
