package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.publicModels.SharedMethodParams

/**
 * Task: forwards the given [SharedMethodParams] to the stack's
 * `createReplicaAndRunFromExposedMethods`.
 */
internal class ReplicaRunnerTask(
    private val stack: EitriMachineStack,
) {
    /**
     * Suspends until the stack call finishes; its exceptions reach the caller.
     */
    suspend fun run(params: SharedMethodParams) {
        stack.createReplicaAndRunFromExposedMethods(params)
    }
}
