package tech.pritafen.eitri.android.publicModels

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.customNavigation.EitriMachineStack
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

/**
 * Holds the host's main [EitriMachine] and its [EitriMachineStack].
 **/
object EitriMachineInstanceManager {

    /**
     * Null until one of the start overloads runs. Nothing here clears it, so a second
     * start(mainMachine, mainStack) always throws.
     */
    internal var context: EitriMachineInstanceManagerContext? = null

    private fun checkIllegalContextState() {
        if (context != null) {
            val message = "EitriMachineInstanceManager.create.error.context.already.exists"
            Log.e("recoverState", message)
            throw IllegalStateException(message)
        }
    }

    /**
     * Registers [mainMachine] and [mainStack] as the host's main context.
     *
     * Throws [IllegalStateException] if a context already exists.
     */
    fun start(mainMachine: EitriMachine, mainStack: EitriMachineStack) {

        // The check runs before logging and assigning, so a rejected call leaves the existing
        // context untouched.
        checkIllegalContextState()

        Log.d("recoverState", "EitriMachineInstanceManager.enableRecovery (${mainMachine.instanceId()})")

        context = EitriMachineInstanceManagerContext(
            mainMachine,
            mainStack
        )
    }

    /**
     * Returns the existing context, or creates one with a new default [EitriMachine]
     * and its [EitriMachineStack].
     */
    @Throws(IllegalStateException::class)
    fun start(): EitriMachineInstanceManagerContext {

        // Returns whatever context is registered, even one set by the two-argument start, without
        // creating a machine.
        context?.let {
            return it
        }

        val machine = EitriMachine()

        val newContext = EitriMachineInstanceManagerContext(
            mainMachine = machine,
            mainStack = EitriMachineStack(machine),
        )

        context = newContext

        Log.d("recoverState", "EitriMachineInstanceManager.create (${machine.instanceId()})")

        return newContext
    }

    fun getCurrentContext(): EitriMachineInstanceManagerContext? {
        return context
    }

    /**
     * Resolves the [EitriMachine] that is visible on the host right now, looked up by its
     * instance id on the main [EitriMachineStack].
     *
     * Returns null when there is no context, no visible machine, or the visible machine
     * is not registered on the main stack.
     */
    suspend fun resolveCurrentEitriMachine(): EitriMachine? = withContext(Dispatchers.Main.immediate) {
        // Dispatchers.Main.immediate continues without a redispatch when the caller is already on
        // the main thread.
        val mainMachineStack = context?.mainStack ?: return@withContext null

        val visibleInstanceId = EitriAppBasePlayerActivity.activityRef?.get()
            ?.getCurrentEitriMachineContext()
            ?.instanceId
            ?: return@withContext null

        val visibleMachine = mainMachineStack.get(visibleInstanceId)
        // A missing entry is only logged. Callers still get null, the same as having no context.
        if (visibleMachine == null) {
            Log.w(
                "recoverState",
                "resolveCurrentEitriMachine: visible machine (${visibleInstanceId}) is not " +
                    "registered on the main stack. If it is a bottom tab eitri-app, check that " +
                    "EitriBottomTabView received the machineStack."
            )
        }

        return@withContext visibleMachine
    }
}
