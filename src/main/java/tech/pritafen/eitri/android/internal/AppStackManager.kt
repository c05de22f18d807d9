/*
 * Keeps a back stack of opened apps and launches them through a MachineLoader held only weakly.
 * openApp launches the requested app on the current activity, then updates the stack: it stores a
 * restoration context on the previous top entry, drops that top for replace, or clears everything
 * for resetStack, and finally pushes the new entry. closeApp either reopens the root entry, closes
 * the native view and empties the stack, or pops the top and relaunches the entry beneath it with
 * its saved restoration context.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import java.lang.ref.WeakReference
import java.util.Stack
import tech.pritafen.eitri.android.models.InternalRunInput
import tech.pritafen.eitri.android.models.OpenInput
import tech.pritafen.eitri.android.service.model.CloseCommandOrigin
import tech.pritafen.eitri.android.service.model.CloseEitriAppOptions

internal class AppStackManager(superApp: MachineLoader) {
    /**
     * The weak reference does not keep the loader alive; once it is collected, every use of
     * superApp throws "SuperApp.instance.disposed".
     */
    private val superAppRef = WeakReference(superApp)
    private val stack = Stack<EitriAppOnStack>()
    private val superApp: MachineLoader
        get() = superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")

    suspend fun openApp(open: OpenInput) {
        // The restoration context is written onto the previous entry, which resetting or replacing
        // would discard, so these combinations are rejected before anything launches.
        if (open.resetStack == true && open.restorationContext != null) {
            throw Exception("Eitri.EitriAppStackErrors.invalidConfigResetAndRestorationContext")
        }
        if (open.replace == true && open.restorationContext != null) {
            throw Exception("Eitri.EitriAppStackErrors.invalidConfigReplaceAndRestorationContext")
        }
        val currentActivity = ContextProvider.getInstance(superApp.context).activity.get()
        // With no current activity the launch is skipped, yet the stack below is still updated.
        currentActivity?.run {
            superApp.runEitriApp(
                InternalRunInput(
                    currentActivity,
                    slug = open.slug,
                    restorationContext = open.initParams
                )
            )
        }
        // Pop, set and push updates the top entry in place, and an empty stack records nothing.
        // Example: stack [A], opening B with context R gives [A(R), B].
        open.restorationContext?.let { rc ->
            val lastApp = stack.takeIf { it.isNotEmpty() }?.pop() ?: return@let
            lastApp.restorationContext = rc
            stack.push(lastApp)
        }

        // Replace drops the current top before the push, so [A, B] opening C becomes [A, C].
        if (open.replace == true) {
            stack.takeIf { it.isNotEmpty() }?.pop()
        }
        if (open.resetStack == true) {
            stack.clear()
        }
        stack.push(EitriAppOnStack(open.slug, open.initParams))
    }

    /**
     * Null options act as a plain close: no origin check, no reset, and the same branches as
     * closeStack false.
     */
    suspend fun closeApp(closeEitriApp: CloseEitriAppOptions?) {
        val origin = closeEitriApp?.origin
        if (closeEitriApp?.closeStack == true && closeEitriApp?.resetStack == true) {
            throw Exception("Eitri.EitriAppStackErrors.invalidConfigCloseStackAndResetStack")
        }
        // Only a close that comes from the app itself requires the player view to be on top.
        if (origin === CloseCommandOrigin.EITRI_APP && !superApp.isCurrentViewActive) {
            Log.w(
                "EitriAppStackService",
                "verifyCanCloseNativeView: currentPlayerActivity is NOT on top of native stack"
            )
            throw Exception("notOnTopOfNativeStack")
        }
        if (closeEitriApp?.resetStack == true) {
            reopenRootApp()
            return
        } else if (stack.size < 2 || closeEitriApp?.closeStack == true) {
            superApp.closeNativeView()
            stack.clear()
            return
        } else {
            // The closing app is popped, and the entry under it stays on the stack and is
            // relaunched. Example: [A(R), B] closes B, relaunches A with R, and leaves [A(R)].
            stack.pop()
            stack.peek().let {
                val abstractContext =
                    ContextProvider.getInstance(superApp.context).activity.get()
                        ?: throw Exception("Eitri.OpenEitriAppError.ilegalState")
                superApp.runEitriApp(
                    InternalRunInput(
                        abstractContext,
                        slug = it.slug,
                        workspaceId = it.workspaceId,
                        restorationContext = it.restorationContext,
                    )
                )
            }
        }
    }

    /**
     * Relaunches the bottom entry and trims the stack to it, or closes the native view when the
     * stack is empty.
     */
    private suspend fun reopenRootApp() {
        val first = if (stack.isEmpty()) null else stack.firstElement()
        if (first == null) {
            superApp.closeNativeView()
            stack.clear()
            return
        }

        val abstractContext =
            ContextProvider.getInstance(superApp.context).activity.get()
                ?: throw Exception("Eitri.OpenEitriAppError.ilegalState")
        superApp.runEitriApp(
            InternalRunInput(
                abstractContext,
                slug = first.slug,
                workspaceId = first.workspaceId,
                restorationContext = first.restorationContext
            )
        )
        // Clearing happens only after the launch returns, so a failed activity lookup leaves the
        // stack unchanged.
        stack.clear()
        stack.push(first)
    }
}
